/*
 * Manages Illuminate bundles through the record store and the content resolver that keeps each
 * bundle's zip. An upload validates the zip's metadata, stores the file and then inserts a record
 * with every pack disabled. Every enable path goes through one private routine: it adds core packs
 * and all transitive requirements to the requested packs, disables every other enabled record and
 * saves the target. Pack listings take pack details from the zip metadata and enabled flags from
 * the record, and mark packs new or updated against the active bundle. The latest bundle is the
 * higher version of the cached and the active record.
 */
package org.zennoren.plugins.illuminate.bundle;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.graylog2.database.PaginatedList;
import org.graylog2.plugin.Version;
import org.graylog2.rest.models.PaginatedResponse;
import org.zennoren.plugins.illuminate.bundle.content.BundleContent;
import org.zennoren.plugins.illuminate.bundle.content.BundleContentResolver;
import org.zennoren.plugins.illuminate.bundle.content.BundleMetadata;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.bundle.dao.BundleService;
import org.zennoren.plugins.illuminate.illuminatehub.IlluminateVersionParser;
import org.zennoren.plugins.illuminate.installation.status.IlluminateInstallationStatus;
import org.zennoren.plugins.illuminate.rest.FilterPacksParams;
import org.zennoren.plugins.illuminate.rest.LatestSummaryResponse;
import org.zennoren.plugins.illuminate.rest.PackFilterOptions;
import org.zennoren.plugins.illuminate.rest.PackPaginationParams;
import org.zennoren.plugins.illuminate.rest.PackRecord;
import org.zennoren.plugins.illuminate.rest.PreviousBundleResponse;
import org.zennoren.plugins.illuminate.util.VersionCompatibilityChecker;
import org.zennoren.plugins.securityapp.common.rest.FilterOptionsRequest;

/**
 * Uploads, deletes and enables bundles and their packs. One bundle is enabled at a time; core packs are always
 * enabled with it, and enabling a pack enables the packs it requires. The latest bundle is the newer of the cached
 * and the enabled one; its packs are new or updated against the enabled bundle. The caller's token is taken as the
 * resource passes it; enabling here changes only the bundle records, which processing and templates read.
 */
public class BundleManagementService {
    /**
     * List key of every paginated pack response.
     */
    private static final String PACKS_LIST_KEY = "packs";
    /**
     * The only fields filterOptions accepts; it rejects any other requested field before reading a
     * bundle.
     */
    private static final Set<String> FILTER_OPTION_FIELDS = Set.of("category", "tags", "type");

    private final BundleService bundleService;
    private final BundleContentResolver bundleContentResolver;
    private final ObjectMapper objectMapper;
    /**
     * Server version read once when the service is built; packsOf checks each pack's version
     * requirements against it.
     */
    private final com.github.zafarkhaja.semver.Version currentVersion = Version.CURRENT_CLASSPATH.getVersion();

    @Inject
    public BundleManagementService(BundleService bundleService, BundleContentResolver bundleContentResolver, ObjectMapper objectMapper) {
        this.bundleService = bundleService;
        this.bundleContentResolver = bundleContentResolver;
        this.objectMapper = objectMapper;
    }

    /**
     * Stores the bundle file and records the bundle with all packs disabled.
     */
    public BundleRecord upload(String fileName, InputStream inputStream) {
        final byte[] data;
        final BundleMetadata metadata;
        try {
            // The whole stream is read into memory because the same bytes are parsed for metadata
            // and then handed to the resolver for storage.
            data = inputStream.readAllBytes();
            metadata = BundleContent.read(data, objectMapper).readMetadata();
        } catch (IOException | UncheckedIOException e) {
            throw new BundleOperationException("Invalid Illuminate bundle file " + fileName + ": " + e.getMessage());
        }
        // Null is tested first so isValidVersion never receives null.
        if (metadata.version() == null || !IlluminateVersionParser.isValidVersion(metadata.version())) {
            throw new BundleOperationException("Invalid Illuminate bundle version " + metadata.version());
        }
        // Lookups, stored content and deletion all go by version alone, so a second upload of the
        // same version is refused.
        if (bundleService.versionExists(metadata.version())) {
            throw new BundleOperationException("Illuminate bundle version " + metadata.version() + " already exists");
        }
        final List<BundleRecord.Pack> packs = metadata.packs().stream()
                .map(pack -> new BundleRecord.Pack(pack.packId(), pack.type(), pack.version(), pack.isCore(),
                        pack.requirements(), pack.requiredIndices(), false))
                .toList();
        final BundleRecord record = new BundleRecord(metadata.version(), false, false, Instant.now(), null, null, packs);
        // The file is stored before the record is inserted, so a failing store leaves no record
        // behind that points at missing content.
        bundleContentResolver.store(fileName, metadata.version(), data);
        bundleService.insert(record);
        return record;
    }

    /**
     * The uploaded bundle becomes the cached one when it is newer than the cached one.
     */
    public void markUploadedBundleAsCached(String version) {
        final Optional<BundleRecord> cached = bundleService.getCachedBundle();
        // A version that doesn't parse falls back to string order in compareVersions. An equal
        // version leaves the cache as it is.
        if (cached.isEmpty() || compareVersions(version, cached.get().version()) > 0) {
            bundleService.deleteAndUpdateCache(version);
        }
    }

    public void delete(String version) {
        final BundleRecord record = bundleService.findByVersion(version)
                .orElseThrow(() -> new BundleNotFoundException("Illuminate bundle version " + version + " does not exist"));
        // Refusing enabled bundles keeps the active bundle's content and record in place.
        if (record.enabled()) {
            throw new BundleEnabledException("Illuminate bundle version " + version + " is enabled and cannot be deleted");
        }
        // Content goes first, so a failure there leaves the record and the bundle is still listed.
        bundleContentResolver.delete(version);
        bundleService.delete(version);
    }

    public List<BundleRecord> listManagedBundles() {
        // Arguments are swapped in the comparator, which puts the newest version first.
        return bundleService.findAll().stream().sorted((a, b) -> compareVersions(b.version(), a.version())).toList();
    }

    public PaginatedResponse<PackRecord> searchPaginatedPacks(String version, String query, PackPaginationParams params) {
        // An unknown version raises IllegalArgumentException here, while the enable paths raise
        // BundleNotFoundException.
        final List<PackRecord> all = packsOf(findOrIllegal(version), params.includeDeps());
        // The page total counts the matches; the grand total is every listed pack before the
        // query, so the client can tell filtered from unfiltered size.
        return paginate(filter(all, new FilterPacksParams(query, null, null, false, false, null)), all.size(), params, query);
    }

    public List<PackRecord> searchPacks(String version, String query) {
        // Always includes dependency packs, unlike the paginated search, which follows
        // includeDeps.
        return filter(packsOf(findOrIllegal(version), true), new FilterPacksParams(query, null, null, false, false, null));
    }

    public PaginatedResponse<PackRecord> filterAllPacksPaginated(PackPaginationParams params, FilterPacksParams filter) {
        // Uses the latest bundle, so a newer cached bundle is listed instead of the enabled one.
        final List<PackRecord> all = packsOf(latestBundle().orElseThrow(this::noBundle), params.includeDeps());
        return paginate(filter(all, filter), all.size(), params, filter.query());
    }

    public BundlePacks filterAllPacks(FilterPacksParams filter, boolean includeCore, boolean includeDeps) {
        final BundleRecord latest = latestBundle().orElseThrow(this::noBundle);
        return new BundlePacks(latest.version(), filter(packsOf(latest, includeDeps), filter).stream()
                .filter(pack -> includeCore || !pack.isCore())
                .toList());
    }

    public List<PackRecord> searchEnabledPacksForEnabledBundle() {
        // Pack details come from the zip metadata and enabled flags from the record. With no
        // active bundle the result is an empty list.
        return bundleService.getActiveBundle()
                .map(bundle -> packsOf(bundle, true).stream().filter(PackRecord::enabled).toList())
                .orElse(List.of());
    }

    public LatestSummaryResponse latestSummaryResponse() {
        // The new and updated flags can only be true when the latest bundle is not the active one,
        // because packsOf marks packs only in that case. With no bundle at all, the version is
        // null and both flags are false.
        return latestBundle()
                .map(latest -> {
                    final List<PackRecord> packs = packsOf(latest, true);
                    return new LatestSummaryResponse(latest.version(),
                            packs.stream().anyMatch(PackRecord::isNew),
                            packs.stream().anyMatch(PackRecord::updateAvailable));
                })
                .orElse(new LatestSummaryResponse(null, false, false));
    }

    public PackFilterOptions filterOptions(FilterOptionsRequest request) {
        // Every requested field is checked before any bundle is read, so an unknown field fails
        // even when no bundle exists.
        request.fields().stream().filter(field -> !FILTER_OPTION_FIELDS.contains(field)).findFirst().ifPresent(field -> {
            throw new IllegalArgumentException("Packs cannot be filtered by " + field);
        });
        final List<PackRecord> packs = packsOf(latestBundle().orElseThrow(this::noBundle), true);
        // A field that was not requested comes back as null, not as an empty set.
        return new PackFilterOptions(
                options(request, "category", packs.stream().map(PackRecord::category)),
                options(request, "tags", packs.stream().flatMap(pack -> pack.tags().stream())),
                options(request, "type", packs.stream().map(PackRecord::type)));
    }

    /**
     * Enables the bundle with its core packs and the given packs only.
     */
    public void enableBundleWithPacks(String version, Set<String> processingPackIds, Set<String> spotlightPackIds,
                                      String authorizationToken, String user) {
        // Packs enabled before are not kept. Anything outside the requested packs, the core packs
        // and their requirements ends up disabled.
        enable(findOrNotFound(version), union(processingPackIds, spotlightPackIds), user);
    }

    /**
     * Enables the bundle, keeping the packs it had enabled, and the given packs.
     */
    public void installPacksForBundle(String version, Set<String> processingPackIds, Set<String> spotlightPackIds,
                                      String authorizationToken, String user) {
        final BundleRecord bundle = findOrNotFound(version);
        // The bundle's currently enabled packs are merged in, so this call adds packs instead of
        // replacing them.
        enable(bundle, union(bundle.enabledPackIds(), union(processingPackIds, spotlightPackIds)), user);
    }

    /**
     * Enables the given packs on the latest bundle. When that is a newer cached bundle, it replaces the enabled one
     * and takes over the packs the enabled one had on that it still has.
     */
    public void installPacksForLatestBundle(Set<String> processingPackIds, Set<String> spotlightPackIds,
                                            String authorizationToken, String user) {
        final BundleRecord latest = latestBundle().orElseThrow(() -> new BundleOperationException("No Illuminate bundle has been uploaded"));
        // Packs are carried over from the active bundle, or from the latest bundle itself when
        // none is active. Only ids the latest bundle still contains are kept, because enable
        // aborts on any pack the target lacks.
        final Set<String> kept = bundleService.getActiveBundle().orElse(latest).enabledPackIds().stream()
                .filter(packId -> latest.packs().stream().anyMatch(pack -> pack.packId().equals(packId)))
                .collect(Collectors.toSet());
        enable(latest, union(kept, union(processingPackIds, spotlightPackIds)), user);
    }

    /**
     * Disables the given packs of the enabled bundle; core packs stay enabled.
     */
    public void uninstallPacksForBundle(Set<String> processingPackIds, Set<String> spotlightPackIds, String authorizationToken) {
        final BundleRecord active = bundleService.getActiveBundle().orElseThrow(() -> new BundleOperationException("No Illuminate bundle is enabled"));
        final Set<String> disabled = union(processingPackIds, spotlightPackIds);
        // The active record is saved with its enable time and user unchanged. A pack stays enabled
        // only if it was enabled and is core or not in the given set, so this never enables
        // anything. Ids that are not in the bundle are ignored here, while enable rejects them.
        bundleService.save(active.withEnabled(true, active.enabledAt(), active.enabledBy(), active.packs().stream()
                .map(pack -> withEnabled(pack, pack.enabled() && (pack.isCore() || !disabled.contains(pack.packId()))))
                .toList()));
    }

    public PreviousBundleResponse getPreviousBundleVersion() {
        return previousBundle().map(bundle -> new PreviousBundleResponse(true, bundle.version()))
                .orElse(new PreviousBundleResponse(false, null));
    }

    /**
     * Enables the bundle that was enabled before the current one, with the packs it had enabled then.
     */
    public void enablePreviousBundle(String authorizationToken, String user) {
        final BundleRecord previous = previousBundle().orElseThrow(() -> new BundleOperationException("There is no previous Illuminate bundle"));
        // Reuses the pack set recorded on the previous record. Enable adds core packs and
        // requirements again and fails if the bundle no longer holds one of them.
        enable(previous, previous.enabledPackIds(), user);
    }

    public IlluminateInstallationStatus getInstallationStatus() {
        // With no active bundle the status reports not installed, with zero counts and null
        // details.
        return bundleService.getActiveBundle()
                .map(bundle -> new IlluminateInstallationStatus(true, bundle.version(), bundle.enabledAt(), bundle.enabledBy(),
                        bundle.enabledPackIds().size(), bundle.packs().size()))
                .orElse(new IlluminateInstallationStatus(false, null, null, null, 0, 0));
    }

    private void enable(BundleRecord bundle, Set<String> packIds, String user) {
        // Collectors.toMap throws IllegalStateException if a pack id appears twice in the record.
        final Map<String, BundleRecord.Pack> packs = bundle.packs().stream()
                .collect(Collectors.toMap(BundleRecord.Pack::packId, Function.identity()));
        final Set<String> enabled = new HashSet<>();
        // The worklist starts with the requested ids and every core pack of the bundle.
        final Deque<String> pending = new ArrayDeque<>(packIds);
        bundle.packs().stream().filter(BundleRecord.Pack::isCore).map(BundleRecord.Pack::packId).forEach(pending::add);
        while (!pending.isEmpty()) {
            final String packId = pending.pop();
            final BundleRecord.Pack pack = packs.get(packId);
            // Every id, requested or required, is checked before anything is saved, so an unknown
            // pack leaves all records as they were.
            if (pack == null) {
                throw new BundleOperationException("Illuminate bundle version " + bundle.version() + " has no pack " + packId);
            }
            // add returns false for an id already seen, so each pack's requirements are queued
            // once and requirement cycles still end. Example: requesting A, where A needs B and B
            // needs C, enables A, B and C plus the core packs.
            if (enabled.add(packId)) {
                pending.addAll(pack.requirements());
            }
        }
        // Each other enabled record is disabled but keeps its enabledAt and enabledBy;
        // previousBundle relies on those to find the one switched off last. Enabling the bundle
        // that is already active skips this loop and only rewrites its packs.
        for (BundleRecord other : bundleService.findAll()) {
            if (other.enabled() && !other.version().equals(bundle.version())) {
                bundleService.save(other.withEnabled(false, other.enabledAt(), other.enabledBy(), other.packs()));
            }
        }
        // The target gets a new enable time and the given user. Every pack the walk did not reach
        // is saved disabled.
        bundleService.save(bundle.withEnabled(true, Instant.now(), user,
                bundle.packs().stream().map(pack -> withEnabled(pack, enabled.contains(pack.packId()))).toList()));
    }

    /**
     * Records are rebuilt rather than changed, copying every field except the enabled flag.
     */
    private static BundleRecord.Pack withEnabled(BundleRecord.Pack pack, boolean enabled) {
        return new BundleRecord.Pack(pack.packId(), pack.type(), pack.version(), pack.isCore(), pack.requirements(), pack.requiredIndices(), enabled);
    }

    /**
     * The bundle that was enabled last before the enabled one.
     */
    private Optional<BundleRecord> previousBundle() {
        // Records that were never enabled have a null enabledAt and are left out. Of the rest, the
        // disabled one with the latest enable time wins.
        return bundleService.findAll().stream()
                .filter(bundle -> !bundle.enabled() && bundle.enabledAt() != null)
                .max(Comparator.comparing(BundleRecord::enabledAt));
    }

    private Optional<BundleRecord> latestBundle() {
        // Either record may be missing. The result is empty only when there is neither a cached
        // nor an active record.
        return Stream.of(bundleService.getCachedBundle(), bundleService.getActiveBundle())
                .flatMap(Optional::stream)
                .max((a, b) -> compareVersions(a.version(), b.version()));
    }

    /**
     * The bundle's packs in pack order, marked new or updated against the enabled bundle when that is another one.
     * Without includeDeps, packs that another pack of the bundle requires are left out.
     */
    private List<PackRecord> packsOf(BundleRecord bundle, boolean includeDeps) {
        // Enabled flags come from the stored record while the listed packs come from the zip
        // metadata, so a pack missing from the record shows as disabled.
        final Map<String, BundleRecord.Pack> states = bundle.packs().stream()
                .collect(Collectors.toMap(BundleRecord.Pack::packId, Function.identity()));
        // Null when no bundle is active or the active one is this bundle; a null map turns off
        // both the new and the updated marks.
        final Map<String, BundleRecord.Pack> enabledBundlePacks = bundleService.getActiveBundle()
                .filter(active -> !active.version().equals(bundle.version()))
                .map(active -> active.packs().stream().collect(Collectors.toMap(BundleRecord.Pack::packId, Function.identity())))
                .orElse(null);
        final List<BundleMetadata.Pack> packs = bundleContentResolver.getBundleContent(bundle.version()).readMetadata().packs();
        // Any pack that another pack names as a requirement counts as a dependency. Example: if A
        // requires B, then without includeDeps B is hidden and A is shown.
        final Set<String> dependencies = packs.stream().flatMap(pack -> pack.requirements().stream()).collect(Collectors.toSet());
        return packs.stream()
                .filter(pack -> includeDeps || !dependencies.contains(pack.packId()))
                .map(pack -> {
                    // Stays null when the active bundle lacks the pack, which marks the pack as
                    // new as long as an active bundle map exists.
                    final BundleRecord.Pack enabledBundlePack = enabledBundlePacks == null ? null : enabledBundlePacks.get(pack.packId());
                    return PackRecord.builder()
                            .type(pack.type())
                            .packId(pack.packId())
                            .title(pack.title())
                            .description(pack.description())
                            .isCore(pack.isCore())
                            .enabled(states.containsKey(pack.packId()) && states.get(pack.packId()).enabled())
                            .requirements(pack.requirements())
                            .versionRequirements(pack.versionRequirements())
                            .tags(pack.tags())
                            .isCompatible(VersionCompatibilityChecker.isCompatibleVersion(pack.versionRequirements().stream()
                                    .map(IlluminateVersionParser::parse).filter(Objects::nonNull).toList(), currentVersion))
                            .updateAvailable(enabledBundlePack != null && !Objects.equals(enabledBundlePack.version(), pack.version()))
                            .isNew(enabledBundlePacks != null && enabledBundlePack == null)
                            .releaseNotes(pack.releaseNotes())
                            .category(pack.category())
                            .inputTypes(pack.inputTypes())
                            .licenseTypes(pack.licenseTypes())
                            .includedInBundle(true)
                            .build();
                })
                .toList();
    }

    /**
     * Query: in title, description or pack id, ignoring case. Category and tags: any of the given. is_new and
     * update_available: when either is set, packs that are new or updated as asked. Type: ignoring case.
     */
    private static List<PackRecord> filter(List<PackRecord> packs, FilterPacksParams filter) {
        // The query must not be null, since it is lowercased unconditionally. An empty query
        // matches every pack, while a non-empty one needs title, description and pack id to be
        // non-null.
        final String query = filter.query().toLowerCase(Locale.ROOT);
        return packs.stream()
                .filter(pack -> query.isEmpty() || Stream.of(pack.title(), pack.description(), pack.packId())
                        .anyMatch(text -> text.toLowerCase(Locale.ROOT).contains(query)))
                .filter(pack -> filter.category() == null || filter.category().isEmpty() || filter.category().contains(pack.category()))
                .filter(pack -> filter.tags() == null || filter.tags().isEmpty() || pack.tags().stream().anyMatch(filter.tags()::contains))
                .filter(pack -> !(filter.isNew() || filter.updateAvailable())
                        || (filter.isNew() && pack.isNew()) || (filter.updateAvailable() && pack.updateAvailable()))
                .filter(pack -> filter.type() == null || filter.type().isBlank() || filter.type().equalsIgnoreCase(pack.type()))
                .sorted(PackRecord.comparator())
                .toList();
    }

    private static PaginatedResponse<PackRecord> paginate(List<PackRecord> packs, int grandTotal, PackPaginationParams params, String query) {
        // Pages are numbered from 1; a zero or negative page or size is rejected.
        if (params.page() < 1 || params.perPage() < 1) {
            throw new IllegalArgumentException("page and per_page must be at least 1");
        }
        // The offset is computed as a long so that a large page times per_page can't overflow, and
        // it is clamped to the list size. A page past the end therefore gives an empty list, not
        // an exception. Example: 7 matches, page 2, per_page 5 gives from 5 and to min(10, 7) = 7,
        // which is two packs.
        final int from = (int) Math.min((long) (params.page() - 1) * params.perPage(), packs.size());
        final List<PackRecord> page = packs.subList(from, Math.min(from + params.perPage(), packs.size()));
        return PaginatedResponse.create(PACKS_LIST_KEY, new PaginatedList<>(page, packs.size(), params.page(), params.perPage(), (long) grandTotal), query);
    }

    private static Set<String> options(FilterOptionsRequest request, String field, Stream<String> values) {
        // Null and blank values are dropped; the TreeSet removes duplicates and sorts what is
        // left.
        return request.fields().contains(field) ? values.filter(value -> value != null && !value.isBlank()).collect(Collectors.toCollection(TreeSet::new)) : null;
    }

    private static Set<String> union(Collection<String> a, Collection<String> b) {
        // A null collection on either side counts as empty, and the result is always a new mutable
        // set.
        final Set<String> union = new HashSet<>(a == null ? Set.of() : a);
        if (b != null) {
            union.addAll(b);
        }
        return union;
    }

    private static int compareVersions(String a, String b) {
        final com.github.zafarkhaja.semver.Version versionA = IlluminateVersionParser.parse(a);
        final com.github.zafarkhaja.semver.Version versionB = IlluminateVersionParser.parse(b);
        // When IlluminateVersionParser.parse returns null for either side, plain string order
        // decides. Example: two parsed versions 2.10.0 and 2.9.0 rank 2.10.0 higher, while string
        // order would rank it lower.
        return versionA == null || versionB == null ? a.compareTo(b) : versionA.compareTo(versionB);
    }

    private BundleRecord findOrIllegal(String version) {
        // Used by the listing and search paths, which report an unknown version as a bad argument.
        return bundleService.findByVersion(version).orElseThrow(() -> new IllegalArgumentException("Illuminate bundle version " + version + " does not exist"));
    }

    private BundleRecord findOrNotFound(String version) {
        // Used by the enable paths, so the caller can tell a missing version apart from other
        // refused operations.
        return bundleService.findByVersion(version).orElseThrow(() -> new BundleNotFoundException("Illuminate bundle version " + version + " does not exist"));
    }

    /**
     * Passed as a method reference, so the exception is only built when no bundle is found.
     */
    private IllegalArgumentException noBundle() {
        return new IllegalArgumentException("No Illuminate bundle has been uploaded");
    }
}
