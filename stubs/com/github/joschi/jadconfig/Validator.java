// Stand-in for JadConfig's check of a setting's value.
package com.github.joschi.jadconfig;

public interface Validator<T> {
    void validate(String name, T value) throws ValidationException;
}
