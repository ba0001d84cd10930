/*
 * Holds the asset plugin's server settings, which JadConfig binds to the annotated fields below
 * from keys that start with assets_. A field keeps its initializer when its key is absent from the
 * configuration. The validators on each Parameter check a supplied value for being positive. The
 * class also inherits the path settings of PathConfiguration. Duration here is JadConfig's type,
 * not the Joda type.
 */
package org.zennoren.plugins.securityapp.asset;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.util.Duration;
import com.github.joschi.jadconfig.validators.PositiveDurationValidator;
import com.github.joschi.jadconfig.validators.PositiveIntegerValidator;
import com.github.joschi.jadconfig.validators.PositiveLongValidator;

import org.graylog2.configuration.PathConfiguration;
import org.graylog2.plugin.PluginConfigBean;

public class AssetConfiguration extends PathConfiguration implements PluginConfigBean {
    // Cache configuration
    public static final String PREFIX = "assets_";
    public static final String MAX_CACHE_SIZE = PREFIX+"max_cache_size";
    public static final String CACHE_TIME = PREFIX+"cache_time";
    public static final String MAX_HISTORY_REVISIONS = PREFIX+"history_max_revisions";
    public static final String MIN_HISTORY_REVISIONS = PREFIX+"history_min_revisions";
    public static final String HISTORY_RETENTION_PERIOD = PREFIX+"history_retention_period";
    public static final String ENABLE_TEST_ASSETS_SCHEDULE = "assets_enable_test_schedule";

    /**
     * Event risk score
     */
    public static final String EVENT_RISK_SCORE_UPDATE_INTERVAL = PREFIX+"event_risk_score_update_interval";
    public static final String EVENT_RISK_SCORE_UPDATE_BATCH_SIZE = PREFIX+"event_risk_score_update_batch_size";

    /**
     * Asset risk score
     */
    public static final String MAX_ASSET_BUCKETS_CLOSE_FLOW = PREFIX + "max_asset_buckets_close_flow";
    public static final String ENABLE_ASSET_RISK_SCORE_CALCULATION = PREFIX + "enable_asset_risk_score_calculation";
    /**
     * Default for maxAssetBucketsForCloseFlow when its key is unset.
     */
    public static final int DEFAULT_MAX_ASSET_BUCKETS = 64;

    // Threat campaign amplification
    public static final String ENABLE_THREAT_CAMPAIGN_AMPLIFICATION = PREFIX+"enable_threat_campaign_amplification";
    public static final String THREAT_CAMPAIGN_UPDATE_INTERVAL = PREFIX+"threat_campaign_update_interval";
    public static final String THREAT_CAMPAIGN_UPDATE_BATCH_SIZE = PREFIX+"threat_campaign_update_batch_size";
    public static final String THREAT_CAMPAIGN_EXPIRATION_INTERVAL = PREFIX+"threat_campaign_expiration_interval";

    /**
     * Long rather than Integer, so values above the int range can be set; defaults to 1000.
     */
    @Parameter(value = MAX_CACHE_SIZE, validators = {PositiveLongValidator.class})
    private Long maxCacheSize = 1000L;

    /**
     * Defaults to one day.
     */
    @Parameter(value = CACHE_TIME, validators = {PositiveDurationValidator.class})
    private Duration cacheTime = Duration.days(1);

    /**
     * Both revision bounds default to 0 when their keys are unset.
     */
    @Parameter(value = MAX_HISTORY_REVISIONS, validators = {PositiveIntegerValidator.class})
    private Integer maxHistoryRevisions = 0;

    @Parameter(value = MIN_HISTORY_REVISIONS, validators = {PositiveIntegerValidator.class})
    private Integer minHistoryRevisions = 0;

    /**
     * Marked required, so JadConfig reports an error when the key is missing, rather than falling
     * back to the zero-day initializer.
     */
    @Parameter(value = HISTORY_RETENTION_PERIOD, validators = {PositiveDurationValidator.class}, required = true)
    private Duration historyRetentionPeriod = Duration.days(0);

    /**
     * Marked required like the other switches; defaults to off, whereas the risk score and threat
     * campaign switches default to on.
     */
    @Parameter(value = ENABLE_TEST_ASSETS_SCHEDULE, required = true)
    private boolean enableTestAssetsSchedule = false;

    @Parameter(value = ENABLE_ASSET_RISK_SCORE_CALCULATION, required = true)
    private boolean enableAssetRiskScoreCalculation = true;

    /**
     * Defaults to one second, and its companion batch size defaults to 512.
     */
    @Parameter(value = EVENT_RISK_SCORE_UPDATE_INTERVAL, validators = {PositiveDurationValidator.class})
    private Duration eventRiskScoreUpdateInterval = Duration.seconds(1);

    @Parameter(value = EVENT_RISK_SCORE_UPDATE_BATCH_SIZE, validators = {PositiveIntegerValidator.class})
    private Integer eventRiskScoreUpdateBatchSize = 512;

    @Parameter(value = ENABLE_THREAT_CAMPAIGN_AMPLIFICATION, required = true)
    private boolean enableThreatCampaignAmplification = true;

    /**
     * Defaults to every five seconds, with batches of 64 and an expiration interval of seven days.
     */
    @Parameter(value = THREAT_CAMPAIGN_UPDATE_INTERVAL, validators = {PositiveDurationValidator.class})
    private Duration threatCampaignUpdateInterval = Duration.seconds(5);

    @Parameter(value = THREAT_CAMPAIGN_UPDATE_BATCH_SIZE, validators = {PositiveIntegerValidator.class})
    private Integer threatCampaignUpdateBatchSize = 64;

    @Parameter(value = THREAT_CAMPAIGN_EXPIRATION_INTERVAL, validators = {PositiveDurationValidator.class})
    private Duration threatCampaignExpirationInterval = Duration.days(7);

    /**
     * Initialized from DEFAULT_MAX_ASSET_BUCKETS, so the constant and this field's default stay
     * equal at 64.
     */
    @Parameter(value = MAX_ASSET_BUCKETS_CLOSE_FLOW, validators = {PositiveIntegerValidator.class})
    private Integer maxAssetBucketsForCloseFlow = DEFAULT_MAX_ASSET_BUCKETS;
}
