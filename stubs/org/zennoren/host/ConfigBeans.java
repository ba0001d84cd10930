// Stand-in for the host's settings processing: fills the plug-ins' config beans and binds each parameter by name.
package org.zennoren.host;

import com.github.joschi.jadconfig.Converter;
import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.ValidationException;
import com.github.joschi.jadconfig.Validator;
import com.github.joschi.jadconfig.util.Duration;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.name.Names;

import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.graylog2.plugin.PluginConfigBean;

final class ConfigBeans {
    private ConfigBeans() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Module module(Properties settings, Collection<? extends PluginConfigBean> beans) {
        return binder -> {
            for (PluginConfigBean bean : beans) {
                binder.bind((Class) bean.getClass()).toInstance(bean);
                for (Field field : fields(bean.getClass())) {
                    final Parameter parameter = field.getAnnotation(Parameter.class);
                    if (parameter == null) {
                        continue;
                    }
                    try {
                        field.setAccessible(true);
                        final String raw = settings.getProperty(parameter.value());
                        if (raw != null) {
                            field.set(bean, convert(parameter, field.getType(), raw.trim()));
                            // The validators check what the settings give; the defaults are the bean's own.
                            for (Class<? extends Validator> validator : parameter.validators()) {
                                validator.getDeclaredConstructor().newInstance().validate(parameter.value(), field.get(bean));
                            }
                        }
                        final Object value = field.get(bean);
                        if (value == null) {
                            if (parameter.required()) {
                                throw new IllegalArgumentException("Required setting <" + parameter.value() + "> is missing");
                            }
                            continue;
                        }
                        binder.bind((Key) Key.get(field.getGenericType(), Names.named(parameter.value()))).toInstance(value);
                    } catch (ValidationException | ReflectiveOperationException e) {
                        throw new IllegalArgumentException("Invalid setting <" + parameter.value() + ">: " + e.getMessage(), e);
                    }
                }
            }
        };
    }

    /**
     * The fields of the bean's class and of its superclasses.
     */
    private static List<Field> fields(Class<?> type) {
        final List<Field> fields = new ArrayList<>();
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            fields.addAll(Arrays.asList(current.getDeclaredFields()));
        }
        return fields;
    }

    private static Object convert(Parameter parameter, Class<?> type, String raw) throws ReflectiveOperationException {
        if (parameter.converter() != Converter.class) {
            return parameter.converter().getDeclaredConstructor().newInstance().convertFrom(raw);
        }
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(raw);
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(raw);
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(raw);
        } else if (type == double.class || type == Double.class) {
            return Double.valueOf(raw);
        } else if (type == URI.class) {
            return URI.create(raw);
        } else if (type == Path.class) {
            return Path.of(raw);
        } else if (type == Duration.class) {
            return Duration.parse(raw);
        }
        return raw;
    }
}
