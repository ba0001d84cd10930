// Stand-in for JadConfig's error for a setting that fails its check.
package com.github.joschi.jadconfig;

public class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }
}
