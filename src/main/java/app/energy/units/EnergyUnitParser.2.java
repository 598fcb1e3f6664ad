package app.energy.units;
import static meter.decode.values.Unit.*;
import f.b.b.match.CodeKey;
import f.b.b.match.ObisCodes;

/**
 * Decoder whose only behaviour here is filling the inherited resolvers table. Each entry pairs a
 * CodeKey (a Unit constant plus four numbers) with one ObisCodes register. Several keys share a
 * target, so the table cannot be inverted one-to-one.
 */
class EnergyUnitParser extends BaseDecoder {

    // Registers the value keys this decoder maps to register codes.
    @Override
    protected void initExtended() {
        // The last number is all that separates the two InfoCode keys, and both resolve to
        // ObisCodes.InfoCode. The second argument carries an explicit byte cast because Java does
        // not narrow an int literal to byte when it is passed as a method argument.
        resolvers.put(new CodeKey(InfoCode, (byte)0, 0, 0, 0), ObisCodes.InfoCode);
        resolvers.put(new CodeKey(InfoCode, (byte)0, 0, 0, 1), ObisCodes.InfoCode);
        resolvers.put(new CodeKey(InfoCodeXX3, (byte)0, 0, 0, 0), ObisCodes.InfoCodeXX3);
        resolvers.put(new CodeKey(InfoColdEnvironment, (byte)0, 0, 0, 0), ObisCodes.ColdEnvironment);
        resolvers.put(new CodeKey(InfoWarmEnvironment, (byte)0, 0, 0, 0), ObisCodes.WarmEnvironment);
        resolvers.put(new CodeKey(InfoWaterMeterFull, (byte)0, 0, 0, 0), ObisCodes.InfoWaterMeterFull);
        resolvers.put(new CodeKey(DateTypeG, (byte)0, 0, 0, 0), ObisCodes.Date);
        // Across the table the third number marks the logged form: 0 gives the current register
        // and 1 the logged one, as the Date and LoggedDate pair shows.
        resolvers.put(new CodeKey(DateTypeG, (byte)0, 1, 0, 0), ObisCodes.LoggedDate);

        resolvers.put(new CodeKey(Volume, (byte)0, 0, 0, 0), ObisCodes.Volume1);
        resolvers.put(new CodeKey(VolumeReverse, (byte)0, 0, 0, 0), ObisCodes.Volume1Reverse);
        resolvers.put(new CodeKey(Volume, (byte)0, 1, 0, 0), ObisCodes.LoggedVolume1);
        // The last number selects an input: 1 maps to the input A register and 2 to input B. Keys
        // with 0 in that position keep the plain register.
        resolvers.put(new CodeKey(Volume, (byte)0, 0, 0, 1), ObisCodes.InputAVolume);
        resolvers.put(new CodeKey(Volume, (byte)0, 0, 0, 2), ObisCodes.InputBVolume);
        resolvers.put(new CodeKey(Volume, (byte)0, 1, 0, 1), ObisCodes.LoggedInputAVolume);
        resolvers.put(new CodeKey(Volume, (byte)0, 1, 0, 2), ObisCodes.LoggedInputBVolume);
        resolvers.put(new CodeKey(SelvomexVolume2, (byte)0, 0, 0, 0), ObisCodes.Volume2);
        resolvers.put(new CodeKey(SelvomexVolume2, (byte)0, 1, 0, 0), ObisCodes.LoggedVolume1Direct);
        resolvers.put(new CodeKey(Volume1ExtraDigit, (byte)0, 0, 0, 0), ObisCodes.Volume1ExtraDigit);
        resolvers.put(new CodeKey(Volume1ExtraDigit, (byte)0, 1, 0, 0), ObisCodes.LoggedVolume1ExtraDigit);

        resolvers.put(new CodeKey(VolumeFlow, (byte)0, 0, 0, 0), ObisCodes.Flow1);
        // The byte in second position separates a current value from its extremes; for VolumeFlow,
        // 1 gives the maximum register. Which byte means maximum, minimum or average is set per
        // unit by these entries rather than computed, so read a unit's existing entries before
        // adding one.
        resolvers.put(new CodeKey(VolumeFlow, (byte)1, 0, 0, 0), ObisCodes.MaxFlow1);
        resolvers.put(new CodeKey(TimePointAtMaxFlowOrMinFlow, (byte)1, 0, 0, 0), ObisCodes.MaxFlow1Time);
        // Third numbers 1 and 2 both resolve to MaxFlow1Logged, so both logged forms land in one
        // register. The same pairing recurs for Power, FlowTemperature and the HeatA entries.
        resolvers.put(new CodeKey(VolumeFlow, (byte)1, 1, 0, 0), ObisCodes.MaxFlow1Logged);
        resolvers.put(new CodeKey(VolumeFlow, (byte)1, 2, 0, 0), ObisCodes.MaxFlow1Logged);
        resolvers.put(new CodeKey(VolumeFlow, (byte)2, 1, 0, 0), ObisCodes.InstantAmbientTemperature);
        resolvers.put(new CodeKey(VolumeFlow, (byte)2, 2, 0, 0), ObisCodes.InstantAmbientTemperature);
        resolvers.put(new CodeKey(VolumeFlow2, (byte)0, 0, 0, 0), ObisCodes.Flow2);
        resolvers.put(new CodeKey(VolumeMoving24hPeriod, (byte)0, 0, 0, 0), ObisCodes.VolumeMoving24hPeriod);
        resolvers.put(new CodeKey(Energy1, (byte)0, 0, 0, 0), ObisCodes.Energy1);
        resolvers.put(new CodeKey(Energy1ExtraDigit, (byte)0, 0, 0, 0), ObisCodes.Energy1ExtraDigit);
        resolvers.put(new CodeKey(Energy2, (byte)0, 0, 0, 0), ObisCodes.Energy2);
        resolvers.put(new CodeKey(Energy3, (byte)0, 0, 0, 0), ObisCodes.Energy3);
        resolvers.put(new CodeKey(Energy3ExtraDigit, (byte)0, 0, 0, 0), ObisCodes.Energy3ExtraDigit);
        resolvers.put(new CodeKey(Energy4, (byte)0, 0, 0, 0), ObisCodes.Energy4);
        resolvers.put(new CodeKey(Energy5, (byte)0, 0, 0, 0), ObisCodes.Energy5);
        resolvers.put(new CodeKey(Energy6, (byte)0, 0, 0, 0), ObisCodes.Energy6);
        resolvers.put(new CodeKey(Energy7, (byte)0, 0, 0, 0), ObisCodes.Energy7);
        resolvers.put(new CodeKey(Energy12, (byte)0, 0, 0, 0), ObisCodes.Energy12);
        resolvers.put(new CodeKey(Energy13, (byte)0, 0, 0, 0), ObisCodes.Energy13);
        resolvers.put(new CodeKey(Energy14, (byte)0, 0, 0, 0), ObisCodes.Energy14);
        resolvers.put(new CodeKey(Energy15, (byte)0, 0, 0, 0), ObisCodes.Energy15);
        resolvers.put(new CodeKey(Energy16, (byte)0, 0, 0, 0), ObisCodes.Energy16);
        resolvers.put(new CodeKey(Energy1, (byte)0, 1, 0, 0), ObisCodes.LoggedEnergy1);
        resolvers.put(new CodeKey(Energy1ExtraDigit, (byte)0, 1, 0, 0), ObisCodes.LoggedEnergy1ExtraDigit);
        resolvers.put(new CodeKey(Energy3, (byte)0, 1, 0, 0), ObisCodes.LoggedEnergy3);
        resolvers.put(new CodeKey(Energy3ExtraDigit, (byte)0, 1, 0, 0), ObisCodes.LoggedEnergy3ExtraDigit);
        resolvers.put(new CodeKey(Energy6, (byte)0, 1, 0, 0), ObisCodes.Energy11);
        resolvers.put(new CodeKey(Energy12, (byte)0, 1, 0, 0), ObisCodes.LoggedEnergy12);
        resolvers.put(new CodeKey(Energy13, (byte)0, 1, 0, 0), ObisCodes.LoggedEnergy13);
        resolvers.put(new CodeKey(Energy14, (byte)0, 1, 0, 0), ObisCodes.LoggedEnergy14);
        resolvers.put(new CodeKey(Energy15, (byte)0, 1, 0, 0), ObisCodes.LoggedEnergy15);
        resolvers.put(new CodeKey(Energy16, (byte)0, 1, 0, 0), ObisCodes.LoggedEnergy16);

        resolvers.put(new CodeKey(Energy1, (byte)0, 0, 0, 1), ObisCodes.InputAEnergy);
        resolvers.put(new CodeKey(Energy1, (byte)0, 0, 0, 2), ObisCodes.InputBEnergy);
        resolvers.put(new CodeKey(Energy1, (byte)0, 1, 0, 1), ObisCodes.LoggedInputAEnergy);
        resolvers.put(new CodeKey(Energy1, (byte)0, 1, 0, 2), ObisCodes.AveragedAmbientTemperatureMonth);

        // The fourth number gives Energy1, Energy3 and Volume the same three targets for the
        // values 1, 2 and 3. These three blocks are kept parallel, so a change to one usually
        // belongs in all three.
        resolvers.put(new CodeKey(Energy1, (byte)0, 0, 1, 0), ObisCodes.Temperature2MinLogged);
        resolvers.put(new CodeKey(Energy1, (byte)0, 0, 2, 0), ObisCodes.Temperature1MaxDate);
        resolvers.put(new CodeKey(Energy1, (byte)0, 0, 3, 0), ObisCodes.Temperature1MinDate);
        resolvers.put(new CodeKey(Energy3, (byte)0, 0, 1, 0), ObisCodes.Temperature2MinLogged);
        resolvers.put(new CodeKey(Energy3, (byte)0, 0, 2, 0), ObisCodes.Temperature1MaxDate);
        resolvers.put(new CodeKey(Energy3, (byte)0, 0, 3, 0), ObisCodes.Temperature1MinDate);
        resolvers.put(new CodeKey(Volume, (byte)0, 0, 1, 0), ObisCodes.Temperature2MinLogged);
        resolvers.put(new CodeKey(Volume, (byte)0, 0, 2, 0), ObisCodes.Temperature1MaxDate);
        resolvers.put(new CodeKey(Volume, (byte)0, 0, 3, 0), ObisCodes.Temperature1MinDate);

        resolvers.put(new CodeKey(FlowTemperature, (byte)0, 0, 0, 0), ObisCodes.FlowTemperature);
        resolvers.put(new CodeKey(ReturnTemperature, (byte)0, 0, 0, 0), ObisCodes.ReturnTemperature);
        resolvers.put(new CodeKey(ExternalTemperature, (byte)0, 0, 0, 0), ObisCodes.ExternalTemperature);
        resolvers.put(new CodeKey(FlowTemperature, (byte)2, 1, 0, 0), ObisCodes.MinFlowTemperatureLogged);
        resolvers.put(new CodeKey(FlowTemperature, (byte)1, 1, 0, 0), ObisCodes.MaxFlowTemperatureLogged);
        resolvers.put(new CodeKey(FlowTemperatureAvg, (byte)0, 1, 0, 0), ObisCodes.AvgFlowTemperatureLogged);
        resolvers.put(new CodeKey(FlowTemperature, (byte)2, 2, 0, 0), ObisCodes.MinFlowTemperatureLogged);
        resolvers.put(new CodeKey(FlowTemperature, (byte)1, 2, 0, 0), ObisCodes.MaxFlowTemperatureLogged);
        resolvers.put(new CodeKey(FlowTemperatureAvg, (byte)0, 2, 0, 0), ObisCodes.AvgFlowTemperatureLogged);
        // For FlowTemperature, 2 selects the minimum register and 1 the maximum, in both current
        // and logged forms. ReturnTemperature uses the same numbering.
        resolvers.put(new CodeKey(FlowTemperature, (byte)2, 0, 0, 0), ObisCodes.MinFlowTemperature);
        resolvers.put(new CodeKey(FlowTemperature, (byte)1, 0, 0, 0), ObisCodes.MaxFlowTemperature);
        resolvers.put(new CodeKey(ReturnTemperature, (byte)1, 0, 0, 0), ObisCodes.MaxReturnTemperature);
        resolvers.put(new CodeKey(ReturnTemperature, (byte)1, 1, 0, 0), ObisCodes.MaxReturnTemperatureLogged);
        resolvers.put(new CodeKey(ReturnTemperature, (byte)2, 0, 0, 0), ObisCodes.MinReturnTemperature);
        resolvers.put(new CodeKey(ReturnTemperature, (byte)2, 1, 0, 0), ObisCodes.MinReturnTemperatureLogged);
        resolvers.put(new CodeKey(ExternalTemperature, (byte)2, 1, 0, 0), ObisCodes.Temperature1);
        resolvers.put(new CodeKey(ExternalTemperature, (byte)1, 1, 0, 0), ObisCodes.Temperature2);
        // Unlike the FlowTemperatureAvg pair above, third numbers 1 and 2 of
        // ExternalTemperatureAvg resolve to different registers.
        resolvers.put(new CodeKey(ExternalTemperatureAvg, (byte)0, 1, 0, 0), ObisCodes.Temperature3);
        resolvers.put(new CodeKey(ExternalTemperature, (byte)2, 2, 0, 0), ObisCodes.Temperature1);
        resolvers.put(new CodeKey(ExternalTemperature, (byte)1, 2, 0, 0), ObisCodes.Temperature2);
        resolvers.put(new CodeKey(ExternalTemperatureAvg, (byte)0, 2, 0, 0), ObisCodes.AvgExternalTemperatureLogged);
        resolvers.put(new CodeKey(ReturnTemperatureLimitLow, (byte)0, 0, 0, 0), ObisCodes.Temperature5ReferenceOutletTemperature);
        resolvers.put(new CodeKey(SelvomexTemperature3, (byte)0, 0, 0, 0), ObisCodes.SelvomexTemperature3);
        resolvers.put(new CodeKey(SelvomexTemperature4, (byte)0, 0, 0, 0), ObisCodes.SelvomexTemperature4);

        resolvers.put(new CodeKey(CoefficientOfPerformance, (byte)0, 0, 0, 0), ObisCodes.CoefficientOfPerformance);
        resolvers.put(new CodeKey(CoefficientOfPerformance, (byte)0, 1, 0, 0), ObisCodes.LoggedCoefficientOfPerformance);
        resolvers.put(new CodeKey(TemperatureDifferenceK, (byte)0, 0, 0, 0), ObisCodes.TemperatureDifference);

        resolvers.put(new CodeKey(Temperature1Date, (byte)1, 0, 0, 0), ObisCodes.MaxTemperature1Date);
        resolvers.put(new CodeKey(Temperature1Date, (byte)1, 1, 0, 0), ObisCodes.MaxTemperature1DateLogged);
        resolvers.put(new CodeKey(Temperature1Date, (byte)2, 0, 0, 0), ObisCodes.MinTemperature1Date);
        resolvers.put(new CodeKey(Temperature1Date, (byte)2, 1, 0, 0), ObisCodes.MinTemperature1DateLogged);
        resolvers.put(new CodeKey(Temperature2Date, (byte)1, 0, 0, 0), ObisCodes.MaxTemperature2Date);
        resolvers.put(new CodeKey(Temperature2Date, (byte)1, 1, 0, 0), ObisCodes.MaxTemperature2DateLogged);
        resolvers.put(new CodeKey(Temperature2Date, (byte)2, 0, 0, 0), ObisCodes.MinTemperature2Date);
        resolvers.put(new CodeKey(Temperature2Date, (byte)2, 1, 0, 0), ObisCodes.MinTemperature2DateLogged);

        resolvers.put(new CodeKey(Energy8, (byte)0, 0, 0, 0), ObisCodes.Temperature1Max);
        resolvers.put(new CodeKey(Energy9, (byte)0, 0, 0, 0), ObisCodes.Temperature1Min);
        resolvers.put(new CodeKey(Energy8, (byte)0, 1, 0, 0), ObisCodes.InfoCodes);
        resolvers.put(new CodeKey(Energy9, (byte)0, 1, 0, 0), ObisCodes.LoggedEnergy9);

        resolvers.put(new CodeKey(Power, (byte)0, 0, 0, 0), ObisCodes.Temperature2MaxDate);
        resolvers.put(new CodeKey(Power, (byte)1, 0, 0, 0), ObisCodes.MaxPower);
        resolvers.put(new CodeKey(Power, (byte)1, 1, 0, 0), ObisCodes.MaxPowerLogged);
        resolvers.put(new CodeKey(Power, (byte)1, 2, 0, 0), ObisCodes.MaxPowerLogged);
        resolvers.put(new CodeKey(Power, (byte)0, 0, 0, 2), ObisCodes.InputBPower);
        resolvers.put(new CodeKey(TimePointAtMaxPowerOrMinPower, (byte)1, 0, 0, 0), ObisCodes.MaxPowerTime);
        resolvers.put(new CodeKey(Power2, (byte)0, 0, 0, 0), ObisCodes.Power2);
        // PressureBar numbers the second byte differently from the temperature entries: here 2
        // gives PressureMaximum and 1 gives PressureAverage.
        resolvers.put(new CodeKey(PressureBar, (byte)2, 0, 0, 0), ObisCodes.PressureMaximum);
        resolvers.put(new CodeKey(PressureBar, (byte)1, 0, 0, 0), ObisCodes.PressureAverage);
        resolvers.put(new CodeKey(PressureBar, (byte)0, 0, 0, 0), ObisCodes.Pressure);
        resolvers.put(new CodeKey(Variance, (byte)0, 0, 0, 0), ObisCodes.Tariff4);
        resolvers.put(new CodeKey(Skewness, (byte)0, 0, 0, 0), ObisCodes.Power1);

        resolvers.put(new CodeKey(HeatAMinusWithDiscount, (byte)0, 0, 0, 0), ObisCodes.HeatAMinusWithDiscount);
        resolvers.put(new CodeKey(HeatAMinusWithDiscount, (byte)0, 1, 0, 0), ObisCodes.HeatAMinusWithDiscountLogged);
        resolvers.put(new CodeKey(HeatAMinusWithDiscount, (byte)0, 2, 0, 0), ObisCodes.HeatAMinusWithDiscountLogged);
        resolvers.put(new CodeKey(HeatAPlusWithSurcharge, (byte)0, 0, 0, 0), ObisCodes.HeatAPlusWithSurcharge);
        resolvers.put(new CodeKey(HeatAPlusWithSurcharge, (byte)0, 1, 0, 0), ObisCodes.HeatAPlusWithSurchargeLogged);
        resolvers.put(new CodeKey(HeatAPlusWithSurcharge, (byte)0, 2, 0, 0), ObisCodes.HeatAPlusWithSurchargeLogged);
        resolvers.put(new CodeKey(ActiveEnergyA14, (byte)0, 0, 0, 0), ObisCodes.ActiveEnergyA14);
        resolvers.put(new CodeKey(ActiveEnergyA23, (byte)0, 0, 0, 0), ObisCodes.ActiveEnergyA23);
        resolvers.put(new CodeKey(ActualPowerP14, (byte)0, 0, 0, 0), ObisCodes.AcousticNoise);
        resolvers.put(new CodeKey(ActualPowerP23, (byte)0, 0, 0, 0), ObisCodes.AcousticNoiseLastDay);
        // OperatingTime and OnTime both resolve to HourCounter when the second byte is 0. OnTime
        // with byte 3 keeps a register of its own.
        resolvers.put(new CodeKey(OperatingTime, (byte)0, 0, 0, 0), ObisCodes.HourCounter);
        resolvers.put(new CodeKey(OnTime, (byte)0, 0, 0, 0), ObisCodes.HourCounter);
        resolvers.put(new CodeKey(OnTime, (byte)3, 0, 0, 0), ObisCodes.OnTimeType3);

        resolvers.put(new CodeKey(Mass, (byte)0, 0, 0, 0), ObisCodes.Mass1);
        resolvers.put(new CodeKey(Mass, (byte)0, 1, 0, 0), ObisCodes.Mass1Logged);
        resolvers.put(new CodeKey(SelvomexMass2, (byte)0, 0, 0, 0), ObisCodes.Mass2);
        resolvers.put(new CodeKey(SelvomexMass2, (byte)0, 1, 0, 0), ObisCodes.Mass2Logged);
        resolvers.put(new CodeKey(SelvomexMass3, (byte)0, 0, 0, 0), ObisCodes.Mass3);
        resolvers.put(new CodeKey(SelvomexMass3, (byte)0, 1, 0, 0), ObisCodes.Mass3Logged);
        resolvers.put(new CodeKey(SelvomexMass4, (byte)0, 0, 0, 0), ObisCodes.Mass4);
        resolvers.put(new CodeKey(SelvomexMass4, (byte)0, 1, 0, 0), ObisCodes.Mass4Logged);

        resolvers.put(new CodeKey(Energy10, (byte)0, 0, 0, 0), ObisCodes.Temperature2Max);
        resolvers.put(new CodeKey(Energy11, (byte)0, 0, 0, 0), ObisCodes.Temperature2Min);

        // Inputs A2 and B2 take 3 and 4 in the last position, continuing the numbering of inputs A
        // and B. With the third number at 1, they resolve to separate logged registers.
        resolvers.put(new CodeKey(Volume, (byte)0, 0, 0, 3), ObisCodes.InputA2Volume);
        resolvers.put(new CodeKey(Volume, (byte)0, 1, 0, 3), ObisCodes.LoggedInputA2Volume);
        resolvers.put(new CodeKey(Energy1, (byte)0, 0, 0, 4), ObisCodes.InputB2Energy);
        resolvers.put(new CodeKey(Energy1, (byte)0, 1, 0, 4), ObisCodes.Energy9);
        resolvers.put(new CodeKey(Volume, (byte)0, 0, 0, 4), ObisCodes.InputB2Volume);
        resolvers.put(new CodeKey(Volume, (byte)0, 1, 0, 4), ObisCodes.Energy8);

        // With the third number at 1, the fourth number values 1, 2 and 3 again give Energy1,
        // Energy3 and Volume shared targets: info bits, cold environment and warm environment.
        resolvers.put(new CodeKey(Energy1, (byte)0, 1, 1, 0), ObisCodes.InfoCodesWaterInfoBits);
        resolvers.put(new CodeKey(Energy3, (byte)0, 1, 1, 0), ObisCodes.InfoCodesWaterInfoBits);
        resolvers.put(new CodeKey(Volume, (byte)0, 1, 1, 0), ObisCodes.InfoCodesWaterInfoBits);

        resolvers.put(new CodeKey(Energy1, (byte)0, 1, 2, 0), ObisCodes.InfoColdEnvironment);
        resolvers.put(new CodeKey(Energy3, (byte)0, 1, 2, 0), ObisCodes.InfoColdEnvironment);
        resolvers.put(new CodeKey(Volume, (byte)0, 1, 2, 0), ObisCodes.InfoColdEnvironment);

        resolvers.put(new CodeKey(Energy1, (byte)0, 1, 3, 0), ObisCodes.InfoWarmEnvironment);
        resolvers.put(new CodeKey(Energy3, (byte)0, 1, 3, 0), ObisCodes.InfoWarmEnvironment);
        resolvers.put(new CodeKey(Volume, (byte)0, 1, 3, 0), ObisCodes.InfoWarmEnvironment);

        resolvers.put(new CodeKey(RelativeAmbientHumidity, (byte)0, 0, 0, 0), ObisCodes.CoefficientOfPerformanceLogged);
        resolvers.put(new CodeKey(ActualValveStatus, (byte)0, 0, 0, 0), ObisCodes.ActualValveStatus);

        resolvers.put(new CodeKey(AcousticNoise, (byte)0, 0, 0, 0), ObisCodes.NoiseLevel);
        resolvers.put(new CodeKey(AcousticNoiseLastDay, (byte)0, 0, 0, 0), ObisCodes.NoiseLevelLastDay);
        resolvers.put(new CodeKey(AcousticNoiseNonFiltered, (byte)0, 0, 0, 0), ObisCodes.NoiseLevelNonFiltered);
        resolvers.put(new CodeKey(RemainingBatteryLifeTime, (byte)0, 0, 0, 0), ObisCodes.RemainingBatteryLifeTime);

        resolvers.put(new CodeKey(AnalogueInput1, (byte)0, 0, 0, 0), ObisCodes.AcousticNoiseNonFiltered);
        resolvers.put(new CodeKey(AnalogueInput2, (byte)0, 0, 0, 0), ObisCodes.AnalogueInput2);
    }
}
