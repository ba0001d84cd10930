// Stand-in for JadConfig's check that a text setting is not blank.
package com.github.joschi.jadconfig.validators;

import com.github.joschi.jadconfig.ValidationException;
import com.github.joschi.jadconfig.Validator;

public class StringNotBlankValidator implements Validator<String> {
    @Override
    public void validate(String name, String value) throws ValidationException {
        if (value != null && value.isBlank()) {
            throw new ValidationException("Parameter " + name + " must not be blank");
        }
    }
}
