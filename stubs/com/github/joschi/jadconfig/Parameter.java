// Stand-in for JadConfig's settings annotation: names the setting that fills a field.
package com.github.joschi.jadconfig;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Parameter {
    String value();

    boolean required() default false;

    Class<? extends Converter> converter() default Converter.class;

    Class<? extends Validator>[] validators() default {};
}
