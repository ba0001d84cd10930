// Stand-in for JadConfig's converter from a setting's text to a field's type.
package com.github.joschi.jadconfig;

public interface Converter<T> {
    T convertFrom(String value);
}
