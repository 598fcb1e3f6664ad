/*
 * Picks which register class should decode a register record from the record's register id and
 * unit, which it reads from a three-byte sub-buffer. It returns an empty instance, and the caller
 * then calls read on it with the same buffer, as RegisterListResponse does. The unit decides
 * first. For the NoUnit and number units the register id refines the choice. If the id or the unit
 * cannot be resolved, the result is a RawRegister.
 */
package kmp.factory;

import app.telegram.model.KmpBuffer;
import kmp.message.BooleanRegister;
import kmp.message.ByteArrayRegister;
import kmp.message.DateTimeRegister;
import kmp.message.KmpRegister;
import kmp.message.NumericRegister;
import kmp.message.OpticalInterfaceAccessRegister;
import kmp.message.RawRegister;
import kmp.message.RegisterId;
import kmp.message.StringRegister;
import kmp.message.Unit;
import meter.base.ByteStream;

public class RegisterFactory
{
    /**
     * Returns a new, unread register object. A null buffer raises IllegalArgumentException before
     * anything is read.
     */
    public static KmpRegister parseRegister(KmpBuffer buffer) throws Exception
    {
        if(buffer == null)
        {
            throw new IllegalArgumentException("data");
        }

        // The three bytes hold the register id followed by a one-byte unit.
        ByteStream stream = buffer.subBuffer(3);
        RegisterId registerId = stream.readIntEnum(RegisterId.A14_Ex_LastPayment);
        Unit unit = stream.readByteEnum(Unit.A);

        // Either lookup can give null for a code outside its enum, and such records take the else
        // branch and become RawRegister.
        if((unit != null) && (registerId != null))
        {
            switch(unit)
            {
                // All of the date and time units decode as NumericRegister, and Time_HCW alone
                // gets DateTimeRegister.
                case Datetime:
                case date3:
                case date2:
                case date1:
                case time: {
                    return new NumericRegister();
                }

                case Time_HCW: {
                    return new DateTimeRegister();
                }

                case ASCIIdata: {
                    return new StringRegister();
                }

                // For NoUnit the register id decides: the listed flag ids become BooleanRegister,
                // the listed counters and constants become NumericRegister, and any other id
                // becomes ByteArrayRegister. For example, K1 with NoUnit gives NumericRegister,
                // while an unlisted id with NoUnit gives ByteArrayRegister.
                case NoUnit: {
                    switch(registerId)
                    {
                        // Boolean registers
                        case EarthFaultLoggingEnabled:
                        case NeutralFaultLogEvent:
                        case DayLightSavingConfig:
                        {
                            return new BooleanRegister();
                        }
                        // Numeric registers
                        case AnalogueInput1:
                        case AnalogueInput2:
                        case PulseInput1:
                        case ConfigChangedEventCount:
                        case AnalysisLoggerDepth:
                        case LegalLoggerDepth:
                        case LegalLoggerSize:
                        case ThHigh:
                        case ThLow:
                        case K1:
                        case K2:
                        case K3:
                        case PowerThresholdCounter:
                        case Config_Code_OOO:
                        {
                            return new NumericRegister();
                        }
                        default:{
                            return new ByteArrayRegister();
                        }
                    }
                }

                // With the unit number the fallback is NumericRegister instead, and only
                // ConfigurationHash, OpticalInterfaceAccess and ConventionalDataStarted get their
                // own classes.
                case number:{
                    switch(registerId)
                    {
                        case ConfigurationHash:{
                            return new ByteArrayRegister();
                        }
                        case OpticalInterfaceAccess:{
                            return new OpticalInterfaceAccessRegister();
                        }
                        case ConventionalDataStarted:{
                            return new BooleanRegister();
                        }
                        default:{
                            return new NumericRegister();
                        }
                    }
                }

                // The minutes, bitfield and default cases all give NumericRegister, so any unit
                // not named above is decoded as numeric.
                case minutes:{
                    return new NumericRegister();
                }

                case bitfield:{
                    return new NumericRegister();
                }

                default:{
                    return new NumericRegister();
                }
            }
        }
        else
        {
            return new RawRegister();
        }
    }
}
