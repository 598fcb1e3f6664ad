/*
 * Checks that UpdateController runs a firmware update only once a package's configuration is in
 * place. A converter carries two radio meters, each counting every link frame it answers. A CMS
 * package with embedded content is signed by a key generated in the test and written to the app's
 * files directory with its SHA-256 hash. applyPackage fails on the signature and leaves no config,
 * and startUpdate without a config sends the meters nothing. The config is then set directly from
 * the same JSON, and each meter is updated in turn while the bench keeps its telegrams coming
 * until the listener records a final event.
 */
package com.selvomex.readyapp.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.DeviceBench;
import com.selvomex.readyapp.TestSession;
import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.db.model.MeterUpdatePackage;
import com.selvomex.readyapp.error.FileValidationException;
import com.selvomex.readyapp.mapper.GsonProvider;

import f.b.b.crypto.dto.PackitFileDto;

import kmp.message.NumericRegister;
import kmp.message.RegisterId;
import kmp.message.Unit;
import meter.base.ByteStringDecoder;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Provider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import standin.device.RadioConverterStandIn;
import standin.device.RadioMeterStandIn;
import standin.device.StandInMeter;

/**
 * Firmware update from a signed package: a package signed by a key the app's CA bundle does not
 * hold is refused at the signature check, and the meters on the converter get nothing. Behind the check
 * (what applyPackage sets once it passes: the update file and its session) the update runs on two
 * meters, each as the device update screen starts it, to its result.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatePackageSignatureTest {

    /**
     * The meters are built with this key, and each update target is created with the same value to
     * reach them.
     */
    private static final String KEY = "0123456789ABCDEF1032547698BADCFE";
    private static final byte[] READING = ByteStringDecoder.hexToBytes("780C13270400004C131903000002FD170000");
    /** Firmware 8 for a flowIQ 2200 at software revision 7: the file holds the new revision (see StandInMeter). */
    private static final String UPDATE = "{\"LogicalName\": \"fw 8\", \"FileType\": \"Firmware\", \"DownloadingPartyId\": \"1\", \"BlockSize\": 8,"
            + " \"KmpAddressSearch\": [{\"Commands\": [{\"Request\": \"01\", \"ResponseMask\": \"FFFFFF0000\", \"ResponseOperator\": \"Equal\", \"ResponseValue\": \"0126010000\"}]}],"
            + " \"FromValidation\": [{\"Commands\": [{\"Request\": \"1001015A\", \"ResponseMask\": \"FFFFFFFFFFFFFFFF\", \"ResponseOperator\": \"Equal\", \"ResponseValue\": \"10015A3302000007\"}]}],"
            + " \"File\": \"015A3302000008\","
            + " \"ToValidation\": [{\"Commands\": [{\"Request\": \"1001015A\", \"ResponseMask\": \"FFFFFFFFFFFFFFFF\", \"ResponseOperator\": \"Equal\", \"ResponseValue\": \"10015A3302000008\"}]}]}";

    @Test
    public void packageSignedOutsideTheCaBundleIsRefusedAndTheUpdateRunsOnlyBehindTheCheck() throws Exception {
        TestSession.logIn("2468");
        TestSession.tablesAsSyncStoresThem();
        // Counts every frame any meter answers; it must stay 0 while the refused package is the
        // only one applied.
        AtomicInteger framesToMeters = new AtomicInteger();
        StandInMeter[] meters = new StandInMeter[2];
        RadioMeterStandIn[] radios = new RadioMeterStandIn[2];
        RadioConverterStandIn converter = new RadioConverterStandIn(0x8607, 4, 80);
        for (int i = 0; i < 2; i++) {
            // Serials 12345678 and 12345679; both start at software revision 7, and a completed
            // update must leave 8.
            meters[i] = new StandInMeter(0x26, 0x01, 12345678 + i) {
                @Override
                public synchronized byte[] answer(byte[] linkFrame) {
                    // Counted before delegating, so a frame counts even if the meter's own answer
                    // fails.
                    framesToMeters.incrementAndGet();
                    return super.answer(linkFrame);
                }
            }.put(new NumericRegister(RegisterId.SoftwareRevision, Unit.number, (byte) 2, 0, 7));
            radios[i] = new RadioMeterStandIn(meters[i], ByteStringDecoder.hexToBytes(KEY), 0x1B, 0x07);
            converter.addMeter(radios[i]);
        }
        DeviceBench bench = new DeviceBench();
        bench.connect("selvomex 8607", "00:11:22:33:44:57", converter);
        bench.await(() -> bench.readerManager.hasSupportedBcu());

        // the package as the sync stores it: the .p7b file named by its row, with the file hash the server gave
        byte[] p7b = signedBySomeoneElse(UPDATE.getBytes(StandardCharsets.UTF_8));
        MeterUpdatePackage mup = new MeterUpdatePackage();
        mup.fileName = "pkg-1.p7b";
        // The hash covers the exact bytes written below, so a hash check on the file passes and
        // the asserted reason is the signature.
        mup.fileHash = ByteStringDecoder.toHex(MessageDigest.getInstance("SHA-256").digest(p7b));
        // Written under the name the row gives, in the same directory handed to applyPackage.
        Files.write(new File(App.getInstance().getFilesDir(), mup.fileName).toPath(), p7b);

        UpdateController update = updateController();
        try {
            update.applyPackage(mup, App.getInstance().getFilesDir());
            fail("package accepted");
        } catch (FileValidationException e) {
            assertEquals(FileValidationException.ValidationReason.InvalidSignature, e.reason);
        }
        // Refusal leaves no config behind.
        assertNull(update.getConfig());

        update.setDevice(KmpCommunicationDevice.create("12345678", KEY));
        update.startUpdate();
        // Three telegrams 300 ms apart give the controller chances to reach the meter; no frame
        // reaches either meter and the controller is not running afterwards.
        for (int i = 0; i < 3; i++) {
            converter.hear(radios[0].telegram(READING));
            bench.call(() -> { Thread.sleep(300); return null; });
        }
        assertEquals(0, framesToMeters.get());
        assertFalse(update.isRunning());

        // behind the check
        update.setConfig(GsonProvider.getGson().fromJson(UPDATE, PackitFileDto.class));
        // Keeps only the final event per serial (completed, failed or not possible); progress and
        // other events are ignored.
        Map<String, DeviceUpdateManager.UpdateEvent> results = new HashMap<>();
        update.addListener(new UpdateCallback() {
            @Override
            public void onEvent(UpdateTarget target, DeviceUpdateManager.UpdateEvent event) {
                if (event == DeviceUpdateManager.UpdateEvent.UpdateMeterCompleted || event == DeviceUpdateManager.UpdateEvent.UpdateMeterFailed
                        || event == DeviceUpdateManager.UpdateEvent.UpdateMeterNotPossible) results.put(target.serialNumber, event);
            }
            @Override public void onConnectionLost() { }
            @Override public void onProgress(UpdateTarget target, int progress, int max) { }
            @Override public void onFrameReceived() { }
        });
        for (int i = 0; i < 2; i++) {
            String serial = String.valueOf(12345678 + i);
            update.setDevice(KmpCommunicationDevice.create(serial, KEY));
            update.startUpdate();
            // Keeps the converter hearing this meter's telegram until a final event for this
            // serial has been recorded.
            bench.transmitUntil(converter, radios[i], READING, () -> results.containsKey(serial));
            assertEquals(DeviceUpdateManager.UpdateEvent.UpdateMeterCompleted, results.get(serial));
            // Revision 8 in the meter's own register shows the update reached that meter, not only
            // that the event was raised.
            assertEquals(8L, meters[i].get(RegisterId.SoftwareRevision).getValue());
        }
    }

    /**
     * Builds a CMS signed-data blob over content with a fresh 2048-bit RSA key and a self-signed
     * certificate for it. Issuer and subject share one name, the serial is 1, and it is valid from
     * one day (86400000 ms) before now to one day after. The true flag encapsulates the content,
     * so the returned bytes carry the package JSON itself beside the signature and certificate.
     * Nothing ties the key to the app's trusted certificates.
     */
    public static byte[] signedBySomeoneElse(byte[] content) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=not a signer the app trusts");
        long now = System.currentTimeMillis();
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate());
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.ONE, new Date(now - 86400000L), new Date(now + 86400000L), name, keys.getPublic()).build(signer));
        CMSSignedDataGenerator cms = new CMSSignedDataGenerator();
        cms.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()), cert));
        cms.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
        return cms.generate(new CMSProcessableByteArray(content), true).getEncoded();
    }

    /**
     * Reads the private updateControllerProvider field of the app's component by reflection and
     * asks that provider for an UpdateController; the cast is unchecked, hence the suppression.
     */
    @SuppressWarnings("unchecked")
    private static UpdateController updateController() throws Exception {
        Object component = App.getInstance().getAppDatabase();
        Field field = component.getClass().getDeclaredField("updateControllerProvider");
        field.setAccessible(true);
        return ((Provider<UpdateController>) field.get(component)).get();
    }
}
