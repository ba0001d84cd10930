/*
 * Checks the anomaly codec through the host decode endpoint and through its static helpers. A raw
 * message is a JSON envelope with a version and a payload string. PAYLOAD is a detection result
 * whose %s slot can take an approximate start time field. The tests cover the decoded fields,
 * rounding, the start-time fallback, and the errors for other versions and bad JSON.
 */
package org.zennoren.plugins.securityapp.anomaly.retrieval.codec;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zennoren.host.Runner;
import org.zennoren.plugins.securityapp.SecurityAppRunner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class AnomalyCodecTest {
    private static final String PAYLOAD = """
            {"detector_id":"det-1","detector_name":"cpu","anomaly_source":{"confidence":0.987,"anomaly_score":2.675,"anomaly_grade":0.125,
             "data_start_time":1700000000000,"data_end_time":1700000600001,"execution_start_time":1700000601000,"execution_end_time":1700000602000,
             %s"feature_data":[{"feature_name":"cpu_avg","data":93.5}],"entity":[{"name":"host","value":"host-1"},{"name":"dc","value":"eu"}]}}""";

    private final ObjectMapper mapper = new ObjectMapper();
    private Runner runner;

    @BeforeEach
    void start() throws Exception {
        runner = SecurityAppRunner.start(Map.of());
    }

    @AfterEach
    void stop() {
        runner.close();
    }

    private HttpResponse<String> decode(String raw) throws Exception {
        // Posts the raw text as an octet stream to the codec's decode endpoint and returns the
        // answer, error statuses included.
        return SecurityAppRunner.call(runner, "POST", "host/codecs/" + AnomalyCodec.NAME + "/decode", "application/octet-stream", raw);
    }

    private String envelope(int version, String payload) throws Exception {
        // The payload goes in as a JSON string field next to the version number.
        return mapper.writeValueAsString(Map.of("version", version, "payload", payload));
    }

    @Test
    void decodesVersionOneIntoAnomalyAndCategoryFields() throws Exception {
        final JsonNode message = mapper.readTree(decode(envelope(1, PAYLOAD.formatted(""))).body());
        // The message joins the detector name, the first entity's value and the grade rounded to
        // two places (0.125 becomes 0.13); confidence and score are rounded the same way, and each
        // feature becomes anomaly_ plus its name.
        assertEquals("[cpu] Anomaly - host-1 - 0.13", message.get("message").asText());
        assertEquals(0.99, message.get("anomaly_confidence").asDouble());
        assertEquals(2.68, message.get("anomaly_score").asDouble());
        assertEquals(93.5, message.get("anomaly_cpu_avg").asDouble());
        // Without an approximate start, the middle of the data interval, rounded down to the millisecond.
        assertEquals(1700000300000L, message.get("anomaly_approximate_start_time").asLong());
        // Each entity becomes category_ plus its name.
        assertEquals("host-1", message.get("category_host").asText());
        assertEquals("eu", message.get("category_dc").asText());
        final JsonNode withStart = mapper.readTree(decode(envelope(1, PAYLOAD.formatted("\"approx_anomaly_start_time\":1700000100000,"))).body());
        // When the payload gives an approximate start, it is used as is.
        assertEquals(1700000100000L, withStart.get("anomaly_approximate_start_time").asLong());
    }

    @Test
    void refusesOtherVersionsAndBadJson() throws Exception {
        final HttpResponse<String> version2 = decode(envelope(2, PAYLOAD.formatted("")));
        // Only version 1 is decoded; any other version gets 400 with a message that names it.
        assertEquals(400, version2.statusCode());
        assertEquals("Unsupported Anomaly version [2].", mapper.readTree(version2.body()).get("message").asText());
        // Text that is not JSON fails at the envelope, and a version 1 envelope with a broken
        // payload also gets 400.
        assertEquals("Failed to decode journaled anomaly message.", mapper.readTree(decode("not json").body()).get("message").asText());
        assertEquals(400, decode(envelope(1, "{broken")).statusCode());
    }

    @Test
    void roundsHalfUpToTwoDecimalsAndHalvesTheInterval() {
        // Half-up at two decimals: 2.675 becomes 2.68, 0.125 becomes 0.13 and -0.125 becomes
        // -0.13, rounding away from zero; NaN cannot be rounded and throws.
        assertEquals(2.68, AnomalyCodec.round(2.675));
        assertEquals(0.13, AnomalyCodec.round(0.125));
        assertEquals(-0.13, AnomalyCodec.round(-0.125));
        assertThrows(NumberFormatException.class, () -> AnomalyCodec.round(Double.NaN));
        final DateTime start = new DateTime(1_000L);
        // An end before the start gives the start itself.
        assertEquals(start, AnomalyCodec.computeAnomalyStartTime(start, new DateTime(500L)));
        // Otherwise the result is the start plus half the span, rounded down: 1000 + 1001 / 2 =
        // 1500.
        assertEquals(new DateTime(1_500L), AnomalyCodec.computeAnomalyStartTime(start, new DateTime(2_001L)));
    }
}
