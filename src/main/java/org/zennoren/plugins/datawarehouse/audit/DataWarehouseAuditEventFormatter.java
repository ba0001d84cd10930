/*
 * Maps audit-event object keys to format descriptors that turn a recorded Data Warehouse request
 * into a readable audit message. Each descriptor names attributes, mostly read with `$.`-style
 * path expressions from the request entity, path parameters or query parameters, and fills them
 * into per-action templates through `${name}` placeholders. An object key such as
 * "data_warehouse:job" plus an action name such as "restore" spells one of the event-type strings
 * declared in `DataWarehouseAuditEventTypes`.
 */
package org.zennoren.plugins.datawarehouse.audit;

import com.google.common.collect.ImmutableMap;

import org.zennoren.plugins.auditlog.common.GraylogURN;
import org.zennoren.plugins.auditlog.formatter.FormatDescriptor;

public class DataWarehouseAuditEventFormatter {

    /**
     * Shared by every descriptor below to build its plugin URN from the "data_warehouse" plugin
     * name and the object name.
     */
    private static final GraylogURN URN = new GraylogURN();

    /**
     * Built once when the class loads. Guava's `build()` throws on duplicate keys, so each object
     * key may appear only once. Within a descriptor, a template may only use attributes declared
     * in that same descriptor. For example, "optimize" reads `streamId` and `action`, while
     * "restore" and "delete" read `stream_ids`, `from` and `to`. The `[0]` suffix picks the first
     * value of a path or query parameter, since those are stored as lists. The "archive"
     * descriptor takes its attributes through `addAttributeFromKey` rather than a path expression.
     */
    public static final ImmutableMap<String, FormatDescriptor> DESCRIPTORS = ImmutableMap.<String, FormatDescriptor>builder()
            .put("data_warehouse:config", FormatDescriptor.buildObject(URN.pluginURN("data_warehouse", "config"))
                    .addAction("update", "Data Warehouse configuration updated").build())

            .put("data_warehouse:stream_config",
                    FormatDescriptor.buildObject(URN.pluginURN("data_warehouse", "stream_config"))
                            .addAttribute("streamIds", "$.request_entity.stream_ids")
                            .addAttribute("enabled", "$.request_entity.enabled")
                            .addAction("update", "Data Warehouse feature set to: ${enabled} for the following streams ids: \"${streamIds}\"")
                            .build())
            .put("data_warehouse:job",
                    FormatDescriptor.buildObject(URN.pluginURN("data_warehouse", "job"))
                            .addAttribute("stream_ids", "$.request_entity.stream_ids")
                            .addAttribute("streamId", "$.path_params.streamId[0]")
                            .addAttribute("action", "$.path_params.action[0]")
                            .addAttribute("from", "$.query_params.from[0]")
                            .addAttribute("to", "$.query_params.to[0]")
                            .addAction("restore", "Data Warehouse archives: \"${stream_ids}\" from: \"${from}\" to: \"${to}\" restored")
                            .addAction("delete", "Data Warehouse archives: \"${stream_ids}\" from: \"${from}\" to: \"${to}\" deleted")
                            .addAction("optimize", "Data Warehouse stream \"${streamId}\" optimized with action \"${action}\"")
                            .build())
            .put("data_warehouse:trigger",
                    FormatDescriptor.buildObject(URN.pluginURN("data_warehouse", "trigger"))
                            .addAttribute("jobId", "$.path_params.jobId[0]")
                            .addAction("cancel", "cancel Data Warehouse job trigger: \"${jobId}\"")
                            .build())
            .put("data_warehouse:restored_archive",
                    FormatDescriptor.buildObject(URN.pluginURN("data_warehouse", "restored_archive"))
                            .addAttribute("archiveId", "$.path_params.streamId[0]")
                            .addAttribute("restoredOperationId", "$.path_params.restoredOperationId[0]")
                            .addAction("delete", "Deleting restored operation:  \"${restoredOperationId}\" for Data Warehouse archive: \"${archiveId}\"")
                            .build())
            .put("data_warehouse:archive",
                    FormatDescriptor.buildObject(URN.pluginURN("data_warehouse", "archive"))
                            .addAttributeFromKey("archive")
                            .addAttributeFromKey("from")
                            .addAttributeFromKey("to")
                            .addAction("delete", "Retention policy successfully executed for: \"${archive}\" from: \"${from}\" to: \"${to}\"")
                            .build())
            .build();
}
