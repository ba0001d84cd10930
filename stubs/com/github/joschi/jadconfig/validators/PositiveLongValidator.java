// Stand-in for JadConfig's check that a long setting is above zero.
package com.github.joschi.jadconfig.validators;

import com.github.joschi.jadconfig.ValidationException;
import com.github.joschi.jadconfig.Validator;

public class PositiveLongValidator implements Validator<Long> {
    @Override
    public void validate(String name, Long value) throws ValidationException {
        if (value != null && value.longValue() <= 0) {
            throw new ValidationException("Parameter " + name + " must be positive (value: " + value.longValue() + ")");
        }
    }
}
