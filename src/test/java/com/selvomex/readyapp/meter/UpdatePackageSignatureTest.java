package com.selvomex.readyapp.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selvomex.androidutils.reader.ConnectDeviceType;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.DeviceBench;
import com.selvomex.readyapp.TestSession;
import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.db.model.MeterUpdatePackage;
import com.selvomex.readyapp.error.FileValidationException;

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

import standin.device.DeviceLink;
import standin.device.OpticalEyeStandIn;
import standin.device.StandInMeter;

/**
 * F (firmware update from a signed package): a package signed by a key the app's CA bundle does not
 * hold is refused at the signature check, and the meter on the optical eye gets nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatePackageSignatureTest {

    @Test
    public void packageSignedOutsideTheCaBundleIsRefusedAndNothingReachesTheMeter() throws Exception {
        TestSession.logIn("2468");
        StandInMeter meter = new StandInMeter(0x26, 0x01, 12345678)
                .put(new NumericRegister(RegisterId.SoftwareRevision, Unit.number, (byte) 2, 0, 7));
        AtomicInteger framesToMeter = new AtomicInteger();
        DeviceLink eye = new OpticalEyeStandIn(meter) {
            @Override
            protected void received(byte[] chunk) {
                framesToMeter.incrementAndGet();
                super.received(chunk);
            }
        };
        DeviceBench bench = new DeviceBench();
        bench.connect("K01-BLUE 7", "00:11:22:33:44:66", eye);
        bench.await(() -> bench.ready(ConnectDeviceType.BTO));

        // the package as the sync stores it: the .p7b file named by its row, with the file hash the server gave
        byte[] p7b = signedBySomeoneElse("{\"LogicalName\":\"fw 8\"}".getBytes(StandardCharsets.UTF_8));
        MeterUpdatePackage mup = new MeterUpdatePackage();
        mup.fileName = "pkg-1.p7b";
        mup.fileHash = ByteStringDecoder.toHex(MessageDigest.getInstance("SHA-256").digest(p7b));
        Files.write(new File(App.getInstance().getFilesDir(), mup.fileName).toPath(), p7b);

        UpdateController update = updateController();
        try {
            update.applyPackage(mup, App.getInstance().getFilesDir());
            fail("package accepted");
        } catch (FileValidationException e) {
            assertEquals(FileValidationException.ValidationReason.InvalidSignature, e.reason);
        }
        assertNull(update.getConfig());

        update.setDeviceFlags(KmpCommunicationDevice.create("12345678", "0123456789ABCDEF1032547698BADCFE"), true, false);
        update.start2();
        bench.call(() -> { Thread.sleep(300); return null; });
        assertEquals(0, framesToMeter.get());
        assertTrue(!update.isRunning());
        assertEquals(7L, meter.get(RegisterId.SoftwareRevision).getValue());
    }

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

    @SuppressWarnings("unchecked")
    private static UpdateController updateController() throws Exception {
        Object component = App.getInstance().getAppDatabase();
        Field field = component.getClass().getDeclaredField("updateControllerProvider");
        field.setAccessible(true);
        return ((Provider<UpdateController>) field.get(component)).get();
    }
}
