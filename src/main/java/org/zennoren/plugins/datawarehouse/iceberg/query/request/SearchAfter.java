/*
 * Cursor of the last row already returned, holding its id and timestamp as strings for keyset
 * paging.
 */
package org.zennoren.plugins.datawarehouse.iceberg.query.request;

public record SearchAfter(String id, String timestamp) {
}
