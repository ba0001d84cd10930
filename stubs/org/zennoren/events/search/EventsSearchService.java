// Stand-in for the host's events index and its search: keeps the events the host indexed, in memory.
package org.zennoren.events.search;

import jakarta.inject.Singleton;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.shiro.subject.Subject;
import org.zennoren.events.event.EventDto;

/**
 * Queries are clauses joined by AND; a clause may start with NOT and is either {@code field:value},
 * {@code field:(a OR b)} (values may be quoted) or text that the message contains, ignoring case.
 */
@Singleton
public class EventsSearchService {
    private static final Pattern FIELD_CLAUSE = Pattern.compile("^([\\w.]+):\\s*(.*)$");
    private static final Map<String, Function<EventDto, Object>> SORT_FIELDS = Map.of(
            "timestamp", EventDto::eventTimestamp,
            "alert", EventDto::alert,
            "key", EventDto::key,
            "scores.normalized_risk", event -> event.scores().get("normalized_risk"));

    private final Map<String, EventDto> events = new ConcurrentHashMap<>();

    public void index(EventDto event) {
        events.put(event.id(), event);
    }

    public EventsSearchResult search(EventsSearchParameters parameters, Subject subject) {
        final EventsSearchFilter filter = parameters.filter();
        final Predicate<EventDto> matches = query(parameters.query())
                .and(event -> !event.eventTimestamp().isBefore(parameters.timerange().getFrom()) && !event.eventTimestamp().isAfter(parameters.timerange().getTo()))
                .and(event -> filter.alerts() == EventsSearchFilter.Alerts.INCLUDE || event.alert() == (filter.alerts() == EventsSearchFilter.Alerts.ONLY))
                .and(event -> filter.eventDefinitions().isEmpty() || filter.eventDefinitions().contains(event.eventDefinitionId()))
                .and(event -> filter.priority().isEmpty() || filter.priority().contains(String.valueOf(event.priority())));
        final List<EventDto> found = events.values().stream().filter(matches).sorted(order(parameters)).toList();
        final int from = Math.min(found.size(), (Math.max(parameters.page(), 1) - 1) * parameters.perPage());
        final List<EventsSearchResult.Event> page = found.subList(from, Math.min(found.size(), from + parameters.perPage()))
                .stream().map(EventsSearchResult.Event::new).toList();
        return new EventsSearchResult(page, found.size());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<EventDto> order(EventsSearchParameters parameters) {
        final Function<EventDto, Object> field = SORT_FIELDS.getOrDefault(parameters.sortBy().toLowerCase(Locale.ROOT), SORT_FIELDS.get("timestamp"));
        final Comparator<Comparable> values = parameters.sortDirection() == EventsSearchParameters.SortDirection.ASC
                ? Comparator.naturalOrder() : Comparator.reverseOrder();
        return Comparator.comparing(event -> (Comparable) field.apply(event), Comparator.nullsLast(values));
    }

    private static Predicate<EventDto> query(String query) {
        Predicate<EventDto> result = event -> true;
        if (query == null || query.isBlank()) {
            return result;
        }
        for (String clause : query.trim().split("\\s+AND\\s+")) {
            final boolean negate = clause.startsWith("NOT ");
            final String term = negate ? clause.substring(4).trim() : clause.trim();
            final Matcher matcher = FIELD_CLAUSE.matcher(term);
            final Predicate<EventDto> predicate;
            if (matcher.matches()) {
                final String field = matcher.group(1);
                final Set<String> values = Arrays.stream(matcher.group(2).replaceAll("^\\((.*)\\)$", "$1").split("\\s+OR\\s+"))
                        .map(EventsSearchService::unquote).filter(value -> !value.isEmpty()).collect(Collectors.toSet());
                predicate = event -> values.contains(String.valueOf(field(event, field)));
            } else {
                final String text = unquote(term).toLowerCase(Locale.ROOT);
                predicate = event -> event.message() != null && event.message().toLowerCase(Locale.ROOT).contains(text);
            }
            result = result.and(negate ? predicate.negate() : predicate);
        }
        return result;
    }

    private static Object field(EventDto event, String field) {
        return switch (field) {
            case "id" -> event.id();
            case "event_definition_type" -> event.eventDefinitionType();
            case "event_definition_id" -> event.eventDefinitionId();
            case "message" -> event.message();
            case "source" -> event.source();
            case "key" -> event.key();
            case "priority" -> event.priority();
            case "alert" -> event.alert();
            default -> event.fields().get(field.replaceFirst("^fields\\.", ""));
        };
    }

    private static String unquote(String value) {
        final String trimmed = value.trim();
        return trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"") ? trimmed.substring(1, trimmed.length() - 1) : trimmed;
    }
}
