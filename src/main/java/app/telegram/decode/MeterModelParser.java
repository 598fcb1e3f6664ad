/*
 * Turns a free-text model name into a MeterModel by lowercasing it and comparing the whole string
 * against fixed aliases, falling back to Unknown. Most models accept a spaced and an unspaced
 * spelling, some also a family name ending in xx, and a few constants are reached from more than
 * one group of aliases.
 */
package app.telegram.decode;

import app.devices.MeterModel;
import java.util.Locale;

/**
 * Holds no state; parseModel is its only member and depends only on its argument and the default
 * locale.
 */
public class MeterModelParser {

    /**
     * A null model throws NullPointerException at the lowercase call, since nothing checks for it
     * first.
     */
    public static MeterModel parseModel(String model) {
        // Returned unchanged when no branch matches, so unrecognised text never yields null.
        MeterModel meterModel = MeterModel.Unknown;
        // Lowercasing with the default locale makes the match case-insensitive: "RoomSensor" and
        // "ROOMSENSOR" both reach the roomsensor branch. Whitespace is not trimmed, so a trailing
        // space gives Unknown.
        String lowerModel = model.toLowerCase(Locale.getDefault());
        // Every test is an exact equals on the whole string and no alias appears in two branches,
        // so branch order never changes the outcome and no prefix or partial match is possible.
        // Spellings must follow each branch literally: the 601+ entry keeps the plus sign only in
        // its spaced form and spells it out as plus in the unspaced one, so "601+" without a space
        // finds nothing, and roomsensor has no spaced alias, so "room sensor" gives Unknown.
        if (lowerModel.equals("mag 8000") || lowerModel.equals("siemens mag 8000"))
            meterModel = MeterModel.MAG8000;
        else if (lowerModel.equals("mag 8000 ct") || lowerModel.equals("siemens mag 8000 ct"))
            meterModel = MeterModel.MAG8000CT;
        else if (lowerModel.equals("selvomex pressuresensor") || lowerModel.equals("kamstruppressuremeter"))
            meterModel = MeterModel.SelvomexPressureMeter;
        else if (lowerModel.equals("flowiq 3100") || lowerModel.equals("flowiq3100")
                || lowerModel.equals("flowiq 31xx") || lowerModel.equals("flowiq31xx"))
            meterModel = MeterModel.FlowIQ3100;
        else if (lowerModel.equals("flowiq 2100") || lowerModel.equals("flowiq2100")
                || lowerModel.equals("flowiq 21xx") || lowerModel.equals("flowiq21xx"))
            meterModel = MeterModel.FlowIQ2100;
        else if (lowerModel.equals("flowiq 2102") || lowerModel.equals("flowiq2102"))
            meterModel = MeterModel.FlowIQ2102;
        else if (lowerModel.equals("multical 21") || lowerModel.equals("multical21"))
            meterModel = MeterModel.Multical21;
        else if (lowerModel.equals("multical 41") || lowerModel.equals("multical41"))
            meterModel = MeterModel.Multical41;
        else if (lowerModel.equals("multical 42") || lowerModel.equals("multical42"))
            meterModel = MeterModel.Multical42;
        else if (lowerModel.equals("multical 61") || lowerModel.equals("multical61"))
            meterModel = MeterModel.Multical61;
        else if (lowerModel.equals("multical 62") || lowerModel.equals("multical62"))
            meterModel = MeterModel.Multical62;
        else if (lowerModel.equals("multical 66") || lowerModel.equals("multical66"))
            meterModel = MeterModel.Multical66;
        else if (lowerModel.equals("flowiq 2200") || lowerModel.equals("flowiq2200"))
            meterModel = MeterModel.FlowIQ2200;
        else if (lowerModel.equals("kwm 2210") || lowerModel.equals("kwm2210"))
            meterModel = MeterModel.KWM2210;
        else if (lowerModel.equals("kwm x220") || lowerModel.equals("kwmx220"))
            meterModel = MeterModel.KWMx220;
        else if (lowerModel.equals("kwm x230") || lowerModel.equals("kwmx230"))
            meterModel = MeterModel.KWMx230;
        else if (lowerModel.equals("kwm 2170") || lowerModel.equals("kwm2170"))
            meterModel = MeterModel.KWM2170;
        else if (lowerModel.equals("flowiq gateway") || lowerModel.equals("flowiqgateway"))
            meterModel = MeterModel.FlowIQGateway;
        else if (lowerModel.equals("svm s6") || lowerModel.equals("svms6"))
            meterModel = MeterModel.SVMS6;
        else if (lowerModel.equals("multical iii") || lowerModel.equals("multicaliii"))
            meterModel = MeterModel.MulticalIII;
        else if (lowerModel.equals("multical compact") || lowerModel.equals("multicalcompact"))
            meterModel = MeterModel.MulticalCompact;
        else if (lowerModel.equals("multical 302") || lowerModel.equals("multical302"))
            meterModel = MeterModel.Multical302;
        else if (lowerModel.equals("multical 303") || lowerModel.equals("multical303"))
            meterModel = MeterModel.Multical303;
        else if (lowerModel.equals("multical 401") || lowerModel.equals("multical401"))
            meterModel = MeterModel.Multical401;
        else if (lowerModel.equals("multical 402") || lowerModel.equals("multical402"))
            meterModel = MeterModel.Multical402;
        else if (lowerModel.equals("multical 403") || lowerModel.equals("multical403"))
            meterModel = MeterModel.Multical403;
        else if (lowerModel.equals("multical 601") || lowerModel.equals("multical601"))
            meterModel = MeterModel.Multical601;
        else if (lowerModel.equals("multical 601+") || lowerModel.equals("multical601plus"))
            meterModel = MeterModel.Multical601Plus;
        else if (lowerModel.equals("multical 602") || lowerModel.equals("multical602"))
            meterModel = MeterModel.Multical602;
        else if (lowerModel.equals("multical 603") || lowerModel.equals("multical603"))
            meterModel = MeterModel.Multical603;
        else if (lowerModel.equals("multical 803") || lowerModel.equals("multical803"))
            meterModel = MeterModel.Multical803;
        else if (lowerModel.equals("multical 603m") || lowerModel.equals("multical603m"))
            meterModel = MeterModel.Multical603M;
        else if (lowerModel.equals("multical 803m") || lowerModel.equals("multical803m"))
            meterModel = MeterModel.Multical803M;
        else if (lowerModel.equals("multical 801") || lowerModel.equals("multical801"))
            meterModel = MeterModel.Multical801;
        else if (lowerModel.equals("flowiq 2250") || lowerModel.equals("flowiq2250")
                || lowerModel.equals("flowiq 22xx") || lowerModel.equals("flowiq22xx"))
            meterModel = MeterModel.FlowIQ22xx;
        else if (lowerModel.equals("flowiq 3250") || lowerModel.equals("flowiq3250")
                || lowerModel.equals("flowiq 32xx") || lowerModel.equals("flowiq32xx"))
            meterModel = MeterModel.FlowIQ32xx;
        else if (lowerModel.equals("roomsensor"))
            meterModel = MeterModel.RoomSensor;
        else if (lowerModel.equals("selvomex valve") || lowerModel.equals("kamstrupvalve"))
            meterModel = MeterModel.SelvomexValve;
        // Several names collapse to one constant, for instance the 2250 and 22xx aliases return
        // the same value, so the input text cannot be recovered from the result; callers needing
        // the display form should pass the constant to DeviceTypes.getDeviceTypeName.
        return meterModel;
    }
}
