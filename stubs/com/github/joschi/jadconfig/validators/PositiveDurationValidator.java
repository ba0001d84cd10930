// Stand-in for JadConfig's check that a duration setting is above zero.
package com.github.joschi.jadconfig.validators;

import com.github.joschi.jadconfig.ValidationException;
import com.github.joschi.jadconfig.Validator;
import com.github.joschi.jadconfig.util.Duration;

public class PositiveDurationValidator implements Validator<Duration> {
    @Override
    public void validate(String name, Duration value) throws ValidationException {
        if (value != null && value.getQuantity() <= 0) {
            throw new ValidationException("Parameter " + name + " must be positive (value: " + value.getQuantity() + ")");
        }
    }
}
