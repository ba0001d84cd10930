/*
 * Binds data_warehouse_* settings from the server configuration to typed fields through JadConfig
 * parameters and exposes them through getters. Duration settings are parsed by
 * JavaDurationConverter. Most string settings carry a not-blank validator, while the endpoint URI
 * carries none. Settings without an initializer stay null when unset.
 */
package org.zennoren.plugins.datawarehouse;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.validators.StringNotBlankValidator;

import java.net.URI;
import java.time.Duration;

import org.graylog2.configuration.converters.JavaDurationConverter;
import org.graylog2.plugin.PluginConfigBean;

/**
 * A plain bean: JadConfig fills the fields by reflection, and nothing here checks how the settings
 * relate to each other.
 */
public class DataWarehouseSystemConfig implements PluginConfigBean {

    public static final String S3_SECRET_ACCESS_KEY = "data_warehouse_s3_secret_access_key";
    public static final String ICEBERG_COMMIT_INTERVAL = "data_warehouse_iceberg_commit_interval";
    private static final String DISABLE_RETENTION_CONFIG_VALIDATION = "data_warehouse_disable_retention_config_validation";
    private static final String RETENTION_INTERVAL = "data_warehouse_retention_interval";
    public static final String RETENTION = "data_warehouse_retention";
    public static final String BACKEND_TYPE = "data_warehouse_backend_type";
    public static final String S3_BUCKET = "data_warehouse_s3_bucket";
    private static final String S3_REGION = "data_warehouse_s3_region";
    private static final String S3_ENDPOINT_URI = "data_warehouse_s3_endpoint_uri";
    private static final String S3_ACCESS_KEY_ID = "data_warehouse_s3_access_key_id";
    private static final String S3_ASSUME_ROLE_ARN = "data_warehouse_s3_assume_role_arn";
    public static final String BACKEND_OUTPUT_PATH = "data_warehouse_backend_output_path";

    private static final String BACKEND_ENABLED = "data_warehouse_backend_enabled";

    /**
     * Falls back to DataWarehouseConfig's default commit interval when the setting is absent.
     */
    @Parameter(value = ICEBERG_COMMIT_INTERVAL, converter = JavaDurationConverter.class)
    private Duration icebergCommitInterval = DataWarehouseConfig.DEFAULT_ICEBERG_COMMIT_INTERVAL;

    /**
     * False unless configured.
     */
    @Parameter(value = DISABLE_RETENTION_CONFIG_VALIDATION)
    private boolean disableRetentionConfigValidation = false;

    /**
     * One hour unless configured.
     */
    @Parameter(value = RETENTION_INTERVAL, converter = JavaDurationConverter.class)
    private Duration retentionInterval = Duration.ofHours(1);

    /**
     * No default, so this is null when the setting is absent.
     */
    @Parameter(value = RETENTION, converter = JavaDurationConverter.class)
    private Duration retention;

    /**
     * False unless configured.
     */
    @Parameter(value = BACKEND_ENABLED)
    private boolean backendEnabled = false;

    @Parameter(value = BACKEND_TYPE, validators = StringNotBlankValidator.class)
    private String backendType;

    @Parameter(value = S3_BUCKET, validators = StringNotBlankValidator.class)
    private String s3Bucket;

    @Parameter(value = S3_REGION, validators = StringNotBlankValidator.class)
    private String s3Region;

    /**
     * Parsed into a URI and null when absent; it has no validator, unlike the other S3 strings.
     */
    @Parameter(value = S3_ENDPOINT_URI)
    private URI s3EndpointUri; // optional

    @Parameter(value = S3_ACCESS_KEY_ID, validators = StringNotBlankValidator.class)
    private String s3AccessKeyId;

    /**
     * Held as a plain string in this bean.
     */
    @Parameter(value = S3_SECRET_ACCESS_KEY, validators = StringNotBlankValidator.class)
    private String s3SecretAccessKey;
    @Parameter(value = S3_ASSUME_ROLE_ARN, validators = StringNotBlankValidator.class)
    private String s3AssumeRoleArn;

    @Parameter(value = BACKEND_OUTPUT_PATH, validators = StringNotBlankValidator.class)
    private String outputPath;

    public Duration getIcebergCommitInterval() {
        return icebergCommitInterval;
    }

    public Duration getRetention() {
        return retention;
    }

    public boolean isDisableRetentionConfigValidation() {
        return disableRetentionConfigValidation;
    }

    public Duration getRetentionInterval() {
        return retentionInterval;
    }

    public String getBackendType() {
        return backendType;
    }

    public String getS3Bucket() {
        return s3Bucket;
    }

    public String getS3Region() {
        return s3Region;
    }

    public URI getS3EndpointUri() {
        return s3EndpointUri;
    }

    public String getS3AccessKeyId() {
        return s3AccessKeyId;
    }

    public String getS3SecretAccessKey() {
        return s3SecretAccessKey;
    }

    public String getS3AssumeRoleArn() {
        return s3AssumeRoleArn;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public boolean isBackendEnabled() {
        return backendEnabled;
    }
}
