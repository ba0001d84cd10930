/*
 * Turns a journaled anomaly-detection record into a Graylog message. decodeSafe first parses the
 * raw payload as a JSON envelope that carries a version and an inner payload. It then parses that
 * inner payload as a version 1 anomaly. Score, grade and confidence are rounded to two places by
 * round, the start time is taken from the record or estimated by computeAnomalyStartTime, and
 * buildMessageString makes the message text. Instances come from the Factory through assisted
 * injection: the caller supplies the Configuration, and the ObjectMapper and MessageFactory are
 * injected.
 */
package org.zennoren.plugins.securityapp.anomaly.retrieval.codec;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zennoren.plugins.securityapp.anomaly.model.AnomalySource;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.MessageFactory;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.plugin.inputs.codecs.Codec;
import org.graylog2.plugin.inputs.codecs.CodecAggregator;
import org.graylog2.plugin.inputs.failure.InputProcessingException;
import org.graylog2.plugin.journal.RawMessage;
import org.graylog2.shared.utilities.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnomalyCodec implements Codec {
    public static final String NAME = "OpenSearchAnomaly";
    private static final Logger LOG = LoggerFactory.getLogger(AnomalyCodec.class);

    private final Configuration configuration;
    private final ObjectMapper objectMapper;
    private final MessageFactory messageFactory;
    /**
     * Fallback for the entity part of the message text when the anomaly carries no entities.
     */
    public static final String DEFAULT_ENTITY_VALUE = "none";
    public static final String DEFAULT_SOURCE = "graylog_anomaly";
    /**
     * Prefixed to each fixed anomaly attribute and to each feature name, so a feature named cpu
     * becomes the field anomaly_cpu.
     */
    public static final String FIELD_PREFIX = "anomaly_";
    /**
     * Prefixed to each entity name, so an entity host with value web1 adds the field category_host
     * with value web1.
     */
    static final String CATEGORY_PREFIX = "category_";

    @AssistedInject
    public AnomalyCodec(@Assisted Configuration configuration, ObjectMapper objectMapper,
                        MessageFactory messageFactory) {
        this.configuration = configuration;
        this.objectMapper = objectMapper;
        this.messageFactory = messageFactory;
    }

    /**
     * Decoding takes two passes because the envelope's payload is itself JSON. A failure in either
     * pass, or any version other than 1, throws an InputProcessingException that carries the raw
     * payload as UTF-8 text, so this method never returns an empty Optional.
     */
    @Override
    public Optional<Message> decodeSafe(@Nonnull RawMessage rawMessage) {
        final byte[] payloadBytes = rawMessage.getPayload();
        final JournaledAnomalyMessage anomalyMessage;

        try {
            anomalyMessage = objectMapper.readValue(payloadBytes, JournaledAnomalyMessage.class);
        } catch (IOException e) {
            throw InputProcessingException.create("Failed to decode journaled anomaly message.", e, rawMessage,
                    new String(rawMessage.getPayload(), StandardCharsets.UTF_8));
        }

        if (anomalyMessage.version()==1) {
            AnomalyPayloadV1 anomalyPayload;

            try {
                // Second pass: the envelope's payload is read again, this time against the version
                // 1 schema.
                anomalyPayload = objectMapper.readValue(anomalyMessage.payload(), AnomalyPayloadV1.class);
            } catch (IOException e) {
                throw InputProcessingException.create("Failed to decode journaled anomaly message.", e, rawMessage,
                        new String(rawMessage.getPayload(), StandardCharsets.UTF_8));
            }
            AnomalySource anomalySource = anomalyPayload.anomalySource();
            final DateTime anomalyApproximateStartDateTime = getAnomalyApproximateStartDateTime(anomalySource);
            // The message timestamp is the decode time in UTC, not an anomaly time; the anomaly
            // times are stored as separate fields below.
            final Message message = messageFactory.createMessage(buildMessageString(anomalyPayload), DEFAULT_SOURCE, DateTime.now(DateTimeZone.UTC));

            message.addField(FIELD_PREFIX + "confidence", round(anomalySource.confidence()));
            message.addField(FIELD_PREFIX + "data_start_time", anomalySource.dataStartTime());
            message.addField(FIELD_PREFIX + "approximate_start_time", anomalyApproximateStartDateTime);
            message.addField(FIELD_PREFIX + "data_end_time", anomalySource.dataEndTime());
            message.addField(FIELD_PREFIX + "detector_id", anomalyPayload.detectorId());
            message.addField(FIELD_PREFIX + "detector_name", anomalyPayload.detectorName());
            message.addField(FIELD_PREFIX + "execution_start_time", anomalySource.executionStartTime());
            message.addField(FIELD_PREFIX + "execution_end_time", anomalySource.executionEndTime());
            message.addField(FIELD_PREFIX + "score", round(anomalySource.anomalyScore()));
            message.addField(FIELD_PREFIX + "grade", round(anomalySource.anomalyGrade()));
            // Each feature becomes its own field, named after the feature, with its data as the
            // value.
            anomalySource.featureData().forEach(feature ->
                    message.addField(FIELD_PREFIX + feature.featureName(), feature.data())
            );
            //TODO: check supported products table and  work out if anomaly detection should go under category or endpoint
            //assign anomaly as product type
            message.addField("event_source_product", DEFAULT_SOURCE);
            // Each entity becomes a category field keyed by its name.
            anomalyPayload.anomalySource().entity().forEach(entity ->
                    //for now we will make the entities as categories
                    // may need to check if all the counts and valus make sense as categories
                    // entities
                    message.addField(CATEGORY_PREFIX + entity.name(), entity.value())
            );

            LOG.trace("Message decoding complete.");
            return Optional.of(message);
        }

        // Reached for any version other than 1; the version number is put into the error text.
        throw InputProcessingException.create("Unsupported Anomaly version [%s]."
                        .formatted(anomalyMessage.version()), rawMessage,
                new String(rawMessage.getPayload(), StandardCharsets.UTF_8));
    }

    /**
     * Returns the approximate anomaly start time of the given {@link AnomalySource}.
     * If none is set, the midpoint of the anomaly's data interval is used instead.
     */
    protected DateTime getAnomalyApproximateStartDateTime(AnomalySource anomalySource) {
            if (anomalySource.approximateAnomalyStartTime() ==null) {
                return computeAnomalyStartTime(anomalySource.dataStartTime(), anomalySource.dataEndTime());
            } else {
                return anomalySource.approximateAnomalyStartTime();
            }
    }

    /**
     * Converts through Double.toString, so the printed decimal is rounded rather than the binary
     * value: 2.675 gives 2.68, and 0.8749 gives 0.87, with ties going away from zero. NaN or an
     * infinite value makes the BigDecimal constructor throw NumberFormatException.
     */
    public static double round(double value) {
        BigDecimal bigDecimal = new BigDecimal(Double.toString(value));
        bigDecimal = bigDecimal.setScale(2, RoundingMode.HALF_UP);
        return bigDecimal.doubleValue();
    }

    /**
     * Returns the midpoint of the data interval, so a start of 10:00 and an end of 10:10 give
     * 10:05, and equal times give the start itself. Halving works on whole milliseconds, so an
     * interval of 1001 ms adds 500 ms.
     */
    protected static DateTime computeAnomalyStartTime(DateTime dataStartTime, DateTime dataEndTime) {
        //correction for end before start - which makes no sense
        if(dataStartTime.compareTo(dataEndTime) > 0) {
            // When the start is after the end the interval would be negative, so the start time is
            // used as it is.
            return dataStartTime;
        } else {
            //compute interval and return half for duration
            final Duration duration = new Duration(dataStartTime.toInstant(), dataEndTime.toInstant());
            return dataStartTime.plus(duration.dividedBy(2));
        }
    }

    /**
     * Uses only the first entity returned by iteration, so detector cpu with entities host=web1
     * and user=alice and grade 0.8749 gives "[cpu] Anomaly - web1 - 0.87". With no entities the
     * middle part is none.
     */
    private String buildMessageString(AnomalyPayloadV1 anomalyPayload) {
        Iterator<AnomalySource.Entity> entityList = anomalyPayload.anomalySource().entity().iterator();
        String entityName = DEFAULT_ENTITY_VALUE;
        if(entityList.hasNext()){
            entityName = entityList.next().value().toString();
        }
        return StringUtils.f("[%s] Anomaly - %s - %s", anomalyPayload.detectorName(), entityName,
                round(anomalyPayload.anomalySource().anomalyGrade()));
    }

    /**
     * Guice assisted injection implements this interface: create takes the Configuration, and the
     * ObjectMapper and MessageFactory come from the injector.
     */
    @FactoryClass
    public interface Factory extends Codec.Factory<AnomalyCodec> {
        @Override
        AnomalyCodec create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config implements Codec.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            // The codec takes no settings, so the request it offers is empty.
            return new ConfigurationRequest();
        }

        @Override
        public void overrideDefaultValues(@Nonnull ConfigurationRequest cr) {
        }
    }

    @Nonnull
    @Override
    public String getName() {
        return NAME;
    }

    @Nonnull
    @Override
    public Configuration getConfiguration() {
        return this.configuration;
    }

    @Nullable
    @Override
    public CodecAggregator getAggregator() {
        // Without an aggregator, each raw message is decoded on its own.
        return null;
    }
}
