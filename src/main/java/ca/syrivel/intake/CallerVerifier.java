/*
 * Decides whether a calling app, given by its uid and an optional claimed package, matches an
 * allow-list of package names paired with SHA-256 signing-certificate hashes. saveCallers stores
 * that list as a JSON array, with a refresh timestamp, in the private preferences file
 * dgv_intake_callers, and loadCallers reads it back with each hash normalized to bare upper-case
 * hex. findVerifiedCaller narrows the uid's packages to candidates, hashes each candidate's
 * certificates through getSigningCertHashes and returns the first allow-list match. describeCaller
 * wraps that verdict, the resolved package and its hashes in a JSON object.
 */
package ca.syrivel.intake;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CallerVerifier {
    /**
     * Shared instance; the class keeps no fields, so every call reads fresh from preferences and
     * PackageManager.
     */
    public static final CallerVerifier INSTANCE = new CallerVerifier();

    private CallerVerifier() {

    }

    /**
     * Formats one digest byte as exactly two upper-case hex digits; the formatter treats a
     * negative byte as unsigned, so (byte) -1 gives "FF" and 10 gives "0A".
     */
    private static CharSequence formatByte(byte value) {
        return String.format("%02X", value);
    }

    /**
     * Builds a JSON summary with keys package, sha256, allowed and source. The reported package is
     * the claimed one when given, even if the uid does not own it, otherwise the uid's first
     * package, otherwise "". The allowed flag comes from findVerifiedCaller, which applies its own
     * ownership check, so a claimed package outside the uid is still reported with its hashes but
     * with allowed false.
     */
    public final JSONObject describeCaller(Context ctx, int callingUid, String messagePackage) {
        try {
            String[] packagesForUid = ctx.getPackageManager().getPackagesForUid(callingUid);
            // getPackagesForUid returns null for a uid with no packages; the empty array keeps the
            // list non-null.
            List<String> uidPkgs = ArraysKt.toList(packagesForUid == null ? new String[0] : packagesForUid);
            String resolvedPkg;
            if (messagePackage == null) {
                resolvedPkg = CollectionsKt.firstOrNull(uidPkgs);
                if (resolvedPkg == null) {
                    resolvedPkg = "";
                }
            } else {
                resolvedPkg = messagePackage;
            }
            // An empty package name skips the certificate lookup and reports an empty hash array.
            List<String> hashes = resolvedPkg.length() > 0 ? getSigningCertHashes(ctx, resolvedPkg) : CollectionsKt.emptyList();
            CallerVerifier.VerifiedCaller verified = findVerifiedCaller(ctx, callingUid, messagePackage);
            JSONObject description = new JSONObject().put("package", resolvedPkg).put("sha256", new JSONArray(hashes))
                    .put("allowed", verified != null);
            // source stays "" when the caller is not verified or the matched entry's source is
            // null.
            String source = "";
            if (verified != null) {
                String verifiedSource = verified.getSource();
                if (verifiedSource != null) {
                    source = verifiedSource;
                }
            }
            return description.put("source", source);
        } catch (Throwable thrown) {
            // sneakyThrow never returns; this throw only satisfies the compiler, and the original
            // throwable, such as a checked JSONException from put, reaches the caller unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns one 64-character upper-case hex SHA-256 per certificate. Any failure, including an
     * unknown package, returns CollectionsKt.emptyList() instead of throwing.
     */
    public final List<String> getSigningCertHashes(Context ctx, String pkg) {
        PackageManager pm = ctx.getPackageManager();
        try {
            Signature[] sigs;
            // From API 28 SigningInfo is read: with several signers the current content signers
            // are hashed, with one signer its whole rotation history, so a rotated key yields one
            // hash per certificate and an allow-list entry for an older key still matches.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo si = pi.signingInfo;
                if (si == null)
                    return CollectionsKt.emptyList();

                if (si.hasMultipleSigners()) sigs = si.getApkContentsSigners(); else sigs = si.getSigningCertificateHistory();
            }

            else {
                // Before API 28 only the flat signature array is available.
                PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
                sigs = pi.signatures;
            }

            // Guards both branches against a null array, which then yields no hashes.
            if (sigs == null)
                return CollectionsKt.emptyList();

            List<String> l = new ArrayList<>(sigs.length);
            for (Signature s : sigs) {
                // A new digest per signature carries no state between certificates; the 32-byte
                // result joined through formatByte with limit -1 gives 64 characters, so the "..."
                // truncation marker never appears.
                byte[] d = MessageDigest.getInstance("SHA-256").digest(s.toByteArray());
                // upper-case hex, no separators
                l.add(ArraysKt.joinToString(d, "", "", "", -1, "...", value -> formatByte((Byte) value)));
            }

            return l;
        }

        catch (Exception e) {
            return CollectionsKt.emptyList();
        }
    }

    /**
     * Missing fields load as "" through optString. A missing list or malformed JSON returns
     * CollectionsKt.emptyList() rather than throwing.
     */
    public final List<CallerVerifier.AllowedCaller> loadCallers(Context ctx) {
        // Reads the JSON array saved under key list; null means saveCallers has never written this
        // preferences file.
        String raw = ctx.getSharedPreferences("dgv_intake_callers", Context.MODE_PRIVATE).getString("list", null);
        if (raw == null) {
            return CollectionsKt.emptyList();
        } else {
            try {
                JSONArray arr = new JSONArray(raw);
                List<CallerVerifier.AllowedCaller> list = new ArrayList<>(arr.length());

                // getJSONObject throws for an element that is not an object, and the catch then
                // drops the whole list rather than that one entry.
                for (int i = 0; i < arr.length(); ++i) {
                    JSONObject o = arr.getJSONObject(i);
                    String source = o.optString("source");
                    String pkg = o.optString("package");
                    // Normalizing on load lets hand-written hashes match getSigningCertHashes
                    // output, for example "ab:cd" loads as "ABCD".
                    String sha256 = INSTANCE.normalizeHex(o.optString("sha256"));
                    String label = o.optString("label");
                    list.add(new CallerVerifier.AllowedCaller(source, pkg, sha256, label));
                }

                return list;
            } catch (Exception e) {
                return CollectionsKt.emptyList();
            }
        }
    }

    /** Upper-cases the input and keeps only hex digits. */
    public final String normalizeHex(String hex) {
        // Locale.ROOT keeps the mapping independent of the device locale, so the letters a to f
        // map to A to F on every device.
        CharSequence upper = hex.toUpperCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder();
        int i = 0;

        for(int length = upper.length(); i < length; ++i) {
            char c = upper.charAt(i);
            // After upper-casing only 0-9 and A-F pass; separators and spaces are dropped, so
            // "ab:CD 12" becomes "ABCD12", and a stray letter such as G is dropped as well without
            // any error.
            if (StringsKt.contains("0123456789ABCDEF", c, false)) {
                sb.append(c);
            }
        }

        return sb.toString();
    }

    /**
     * Returns the wall-clock millisecond time of the last saveCallers, or 0 if it has never run.
     */
    public final long getRefreshedTs(Context ctx) {
        return ctx.getSharedPreferences("dgv_intake_callers", Context.MODE_PRIVATE).getLong("refreshedTs", 0L);
    }

    /**
     * Replaces the stored list wholesale, normalizing each hash again, and stamps refreshedTs even
     * for an empty list. apply updates the in-memory preferences at once and writes to disk in the
     * background, so a following loadCallers already sees the new list.
     */
    public final void saveCallers(Context ctx, List<CallerVerifier.AllowedCaller> callers) {
        try {
            JSONArray arr = new JSONArray();
            for (CallerVerifier.AllowedCaller c : callers) {
                arr.put(new JSONObject().put("source", c.getSource()).put("package", c.getPkg()).put("sha256", normalizeHex(c.getSha256())).put("label", c.getLabel()));
            }

            ctx.getSharedPreferences("dgv_intake_callers", Context.MODE_PRIVATE).edit().putString("list", arr.toString()).putLong("refreshedTs", System.currentTimeMillis()).apply();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns null without touching PackageManager when the allow-list is empty. Otherwise the
     * candidates are every package sharing the uid, or only the claimed package when the uid owns
     * it, or none when it does not. Candidates are tried in uid order and, for each, entries in
     * list order; the first entry with an equal package name whose hash is among that package's
     * certificate hashes wins.
     */
    public final CallerVerifier.VerifiedCaller findVerifiedCaller(Context ctx, int callingUid, String messagePackage) {
        List<CallerVerifier.AllowedCaller> callers = loadCallers(ctx);
        if (callers.isEmpty()) {
            return null;
        }
        String[] packagesForUid = ctx.getPackageManager().getPackagesForUid(callingUid);
        List<String> candidates = ArraysKt.toList(packagesForUid == null ? new String[0] : packagesForUid);
        if (messagePackage != null) {
            // only trust the claimed package if it really belongs to the calling uid
            if (candidates.contains(messagePackage)) {
                candidates = CollectionsKt.listOf(messagePackage);
            } else {
                candidates = CollectionsKt.emptyList();
            }
        }

        for (String pkg : candidates) {
            // Hashes are computed once per candidate and reused for every allow-list entry.
            List<String> hashes = getSigningCertHashes(ctx, pkg);
            for (CallerVerifier.AllowedCaller allowed : callers) {
                // Both sides are bare upper-case hex, so plain string equality works; for example
                // entry (pkg "x", sha256 H) matches when the uid owns x and x's certificates
                // include H.
                if (Intrinsics.areEqual(allowed.getPkg(), pkg) && hashes.contains(allowed.getSha256())) {
                    return new CallerVerifier.VerifiedCaller(allowed.getSource(), pkg, allowed.getSha256());
                }
            }
        }

        return null;
    }

    // Lets checked exceptions pass through without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * One allow-list entry as stored in preferences; entries built by loadCallers hold "" for
     * absent keys, and hashCode calls each field's hashCode, so fields must be non-null.
     */
    public static final class AllowedCaller {
        private final String source;
        private final String pkg;
        private final String sha256;
        private final String label;

        public AllowedCaller(String source, String pkg, String sha256, String label) {
            this.source = source;
            this.pkg = pkg;
            this.sha256 = sha256;
            this.label = label;
        }

        public final String getLabel() {
            return this.label;
        }

        public final String getPkg() {
            return this.pkg;
        }

        public final String getSha256() {
            return this.sha256;
        }

        public final String getSource() {
            return this.source;
        }

        @Override
        public boolean equals(Object other) {
            return this == other || other instanceof CallerVerifier.AllowedCaller && Intrinsics.areEqual(this.source, ((CallerVerifier.AllowedCaller)other).source) && Intrinsics.areEqual(this.pkg, ((CallerVerifier.AllowedCaller)other).pkg) && Intrinsics.areEqual(this.sha256, ((CallerVerifier.AllowedCaller)other).sha256) && Intrinsics.areEqual(this.label, ((CallerVerifier.AllowedCaller)other).label);
        }

        @Override
        public int hashCode() {
            return ((this.source.hashCode() * 31 + this.pkg.hashCode()) * 31 + this.sha256.hashCode()) * 31 + this.label.hashCode();
        }

        @Override
        public String toString() {
            return "Allowed(source=" + this.source + ", pkg=" + this.pkg + ", sha256=" + this.sha256 + ", label=" + this.label + ')';
        }
    }

    /**
     * The matched entry's source with the package that matched and its hash; sha256 has no getter
     * and only takes part in equality, hashing and toString.
     */
    public static final class VerifiedCaller {
        private final String source;
        private final String pkg;
        private final String sha256;

        public VerifiedCaller(String source, String pkg, String sha256) {
            this.source = source;
            this.pkg = pkg;
            this.sha256 = sha256;
        }

        public final String getPkg() {
            return this.pkg;
        }

        public final String getSource() {
            return this.source;
        }

        @Override
        public boolean equals(Object other) {
            return this == other || other instanceof CallerVerifier.VerifiedCaller && Intrinsics.areEqual(this.source, ((CallerVerifier.VerifiedCaller)other).source) && Intrinsics.areEqual(this.pkg, ((CallerVerifier.VerifiedCaller)other).pkg) && Intrinsics.areEqual(this.sha256, ((CallerVerifier.VerifiedCaller)other).sha256);
        }

        @Override
        public int hashCode() {
            return (this.source.hashCode() * 31 + this.pkg.hashCode()) * 31 + this.sha256.hashCode();
        }

        @Override
        public String toString() {
            return "Verified(source=" + this.source + ", pkg=" + this.pkg + ", sha256=" + this.sha256 + ')';
        }
    }
}
