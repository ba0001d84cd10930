// Stand-in for the audit log plug-in's rendering of an audit event: attributes picked from the event's context
// by simple JSON paths ($.a.b, $.a.b[0]) or by key, filled into the message of the event's action (${name}).
package org.zennoren.plugins.auditlog.formatter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormatDescriptor {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");
    private static final Pattern PATH_STEP = Pattern.compile("([^.\\[]+)(?:\\[(\\d+)])?");

    private final String urn;
    private final Map<String, String> attributes;
    private final Map<String, String> actions;

    private FormatDescriptor(String urn, Map<String, String> attributes, Map<String, String> actions) {
        this.urn = urn;
        this.attributes = attributes;
        this.actions = actions;
    }

    public static Builder buildObject(String urn) {
        return new Builder(urn);
    }

    public String urn() {
        return urn;
    }

    /**
     * The message of the action with its attributes filled in from the context; null for an unknown action.
     */
    public String format(String action, Map<String, Object> context) {
        final String template = actions.get(action);
        if (template == null) {
            return null;
        }
        final Matcher matcher = PLACEHOLDER.matcher(template);
        final StringBuilder message = new StringBuilder();
        while (matcher.find()) {
            final String path = attributes.get(matcher.group(1));
            final Object value = path == null ? null : resolve(path, context);
            matcher.appendReplacement(message, Matcher.quoteReplacement(value == null ? "" : String.valueOf(value)));
        }
        return matcher.appendTail(message).toString();
    }

    private static Object resolve(String path, Map<String, Object> context) {
        Object current = context;
        for (String step : (path.startsWith("$.") ? path.substring(2) : path).split("\\.")) {
            final Matcher matcher = PATH_STEP.matcher(step);
            if (!matcher.matches() || !(current instanceof Map<?, ?> map)) {
                return null;
            }
            current = map.get(matcher.group(1));
            if (matcher.group(2) != null) {
                final int index = Integer.parseInt(matcher.group(2));
                current = current instanceof List<?> list && index < list.size() ? list.get(index) : null;
            }
        }
        return current;
    }

    public static class Builder {
        private final String urn;
        private final Map<String, String> attributes = new LinkedHashMap<>();
        private final Map<String, String> actions = new LinkedHashMap<>();

        private Builder(String urn) {
            this.urn = urn;
        }

        public Builder addAttribute(String name, String jsonPath) {
            attributes.put(name, jsonPath);
            return this;
        }

        public Builder addAttributeFromKey(String key) {
            return addAttribute(key, "$." + key);
        }

        public Builder addAction(String action, String message) {
            actions.put(action, message);
            return this;
        }

        public FormatDescriptor build() {
            return new FormatDescriptor(urn, Map.copyOf(attributes), Map.copyOf(actions));
        }
    }
}
