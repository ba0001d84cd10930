/*
 * Immutable value holding one filter choice for the security events list: optional alert mode plus
 * sets of event definitions, priorities, statuses and owners. Accessors carry the Jackson property
 * names used on the wire, such as "event_definitions". Values are created only through the nested
 * Builder, whose build() requires all four sets and lets alerts default to empty. toBuilder starts
 * a new builder from an existing value, and equality and hash code compare all five properties.
 */
package org.zennoren.plugins.securityapp.events.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;
import java.util.Set;

import org.zennoren.plugins.securityapp.events.model.SecurityEvent;

final class AutoValue_SecurityEventsFilter extends SecurityEventsFilter {

  private final Optional<SecurityEventsFilter.Alerts> alerts;

  private final Set<String> eventDefinitions;

  private final Set<String> priority;

  private final Set<SecurityEvent.Status> status;

  private final Set<String> owner;

  /**
   * No null checks here; the Builder rejects nulls before this constructor is reached.
   */
  private AutoValue_SecurityEventsFilter(
      Optional<SecurityEventsFilter.Alerts> alerts,
      Set<String> eventDefinitions,
      Set<String> priority,
      Set<SecurityEvent.Status> status,
      Set<String> owner) {
    this.alerts = alerts;
    this.eventDefinitions = eventDefinitions;
    this.priority = priority;
    this.status = status;
    this.owner = owner;
  }

  @JsonProperty(value = "alerts")
  @Override
  public Optional<SecurityEventsFilter.Alerts> alerts() {
    return alerts;
  }

  @JsonProperty(value = "event_definitions")
  @Override
  public Set<String> eventDefinitions() {
    return eventDefinitions;
  }

  @JsonProperty(value = "priority")
  @Override
  public Set<String> priority() {
    return priority;
  }

  @JsonProperty(value = "status")
  @Override
  public Set<SecurityEvent.Status> status() {
    return status;
  }

  @JsonProperty(value = "owner")
  @Override
  public Set<String> owner() {
    return owner;
  }

  @Override
  public String toString() {
    return "SecurityEventsFilter{"
        + "alerts=" + alerts + ", "
        + "eventDefinitions=" + eventDefinitions + ", "
        + "priority=" + priority + ", "
        + "status=" + status + ", "
        + "owner=" + owner
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares through the accessors of any SecurityEventsFilter, so a different implementation
    // holding equal values also counts as equal.
    if (o instanceof SecurityEventsFilter) {
      SecurityEventsFilter that = (SecurityEventsFilter) o;
      return this.alerts.equals(that.alerts())
          && this.eventDefinitions.equals(that.eventDefinitions())
          && this.priority.equals(that.priority())
          && this.status.equals(that.status())
          && this.owner.equals(that.owner());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplies by 1000003 and XORs in each property in declaration order, so equal values always
    // hash alike, matching equals.
    int h = 1;
    h *= 1000003;
    h ^= alerts.hashCode();
    h *= 1000003;
    h ^= eventDefinitions.hashCode();
    h *= 1000003;
    h ^= priority.hashCode();
    h *= 1000003;
    h ^= status.hashCode();
    h *= 1000003;
    h ^= owner.hashCode();
    return h;
  }

  @Override
  public SecurityEventsFilter.Builder toBuilder() {
    // The new builder copies the current references, so the same Set instances are shared rather
    // than copied.
    return new AutoValue_SecurityEventsFilter.Builder(this);
  }

  static final class Builder extends SecurityEventsFilter.Builder {
    /**
     * Alerts is the only property with a default, which is why build() never reports it missing.
     */
    private Optional<SecurityEventsFilter.Alerts> alerts = Optional.empty();
    private Set<String> eventDefinitions;
    private Set<String> priority;
    private Set<SecurityEvent.Status> status;
    private Set<String> owner;
    Builder() {
    }
    Builder(SecurityEventsFilter source) {
      this.alerts = source.alerts();
      this.eventDefinitions = source.eventDefinitions();
      this.priority = source.priority();
      this.status = source.status();
      this.owner = source.owner();
    }
    @Override
    public SecurityEventsFilter.Builder alerts(SecurityEventsFilter.Alerts alerts) {
      // Optional.of throws NullPointerException for a null argument, so a null here never becomes
      // an empty Optional.
      this.alerts = Optional.of(alerts);
      return this;
    }

    @Override
    public SecurityEventsFilter.Builder eventDefinitions(Set<String> eventDefinitions) {
      if (eventDefinitions == null) {
        throw new NullPointerException("Null eventDefinitions");
      }
      this.eventDefinitions = eventDefinitions;
      return this;
    }
    @Override
    public SecurityEventsFilter.Builder priority(Set<String> priority) {
      if (priority == null) {
        throw new NullPointerException("Null priority");
      }
      this.priority = priority;
      return this;
    }
    @Override
    public SecurityEventsFilter.Builder status(Set<SecurityEvent.Status> status) {
      if (status == null) {
        throw new NullPointerException("Null status");
      }
      this.status = status;
      return this;
    }
    @Override
    public SecurityEventsFilter.Builder owner(Set<String> owner) {
      if (owner == null) {
        throw new NullPointerException("Null owner");
      }
      this.owner = owner;
      return this;
    }
    @Override
    public SecurityEventsFilter build() {
      // All missing names are gathered before throwing; for example, without priority and owner
      // the message reads "Missing required properties: priority owner".
      if (this.eventDefinitions == null
          || this.priority == null
          || this.status == null
          || this.owner == null) {
        StringBuilder missing = new StringBuilder();
        if (this.eventDefinitions == null) {
          missing.append(" eventDefinitions");
        }
        if (this.priority == null) {
          missing.append(" priority");
        }
        if (this.status == null) {
          missing.append(" status");
        }
        if (this.owner == null) {
          missing.append(" owner");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_SecurityEventsFilter(
          this.alerts,
          this.eventDefinitions,
          this.priority,
          this.status,
          this.owner);
    }
  }

}
