/*
 * Boolean register preset to the optical interface access id, one byte long, with unit number.
 */
package kmp.message;

public class OpticalInterfaceAccessRegister extends BooleanRegister {


    public OpticalInterfaceAccessRegister() {
        registerId = RegisterId.OpticalInterfaceAccess;
        unit = Unit.number;
        length = 1;
    }
}
