/*
 * Turns JSON text into a Delivery record by checking fields one at a time in a fixed order:
 * schema, transactionId, unitId, productId, volumeDelivered, volumeUnit, volumeBasis, ticketNumber
 * and completedAt. The first field that fails stops parsing with a DeliveryException that names
 * that field and carries a short code and a message. Text fields go through readString, which
 * trims strings, turns numbers into text and returns null for other types. The volume and unit
 * come out normalized, and the parsed object is kept beside the checked values. The parser keeps
 * no state between calls and is reached through the shared INSTANCE.
 */
package ca.syrivel.intake;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.json.JSONObject;

/**
 * Reads the delivery completion payload and returns a checked record, or throws, with the one
 * field named and why it fails. The input is parsed as text and every value is checked for its
 * type, so an empty string, a wrong type or far too long text gives a field error, not a raw
 * exception.
 *
 * The delivered volume must be positive: zero and below are rejected, so a checked record always
 * carries a positive volume.
 */
public final class DeliveryParser {

  /**
   * The only instance: the constructor is private, and parse works only on locals and the fixed
   * patterns, so one object serves every caller.
   */
  public static final DeliveryParser INSTANCE = new DeliveryParser();

  /** A transaction id: a letter or digit first, then letters, digits and . _ : / - (max 128). */
  private static final Regex transactionIdPattern = new Regex("^[A-Za-z0-9][A-Za-z0-9._:/-]*$");
  /** A plain decimal, no separators, up to 3 decimals: 0 and up. */
  private static final Regex volumePattern = new Regex("^\\d+(\\.\\d{1,3})?$");
  /** ISO 8601 with a required offset. */
  private static final Regex completedAtPattern =
      new Regex("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}(:\\d{2}(\\.\\d{1,3})?)?(Z|[+-]\\d{2}:\\d{2})$");

  private DeliveryParser() {}

  /** Returns the trimmed text of a string or number, "" when absent or null, null for other types. */
  private final String readString(JSONObject json, String key) {
    // An absent key and an explicit JSON null both give empty text, so callers report them as
    // required rather than as a type error.
    if (!json.has(key) || json.isNull(key)) {
      return "";
    }
    Object value = json.opt(key);
    if (value instanceof String) {
      return StringsKt.trim(((CharSequence) value)).toString();
    }
    // Numbers are taken as text, so an id sent as 42 becomes "42"; booleans, arrays and objects
    // fall through to null.
    if (value instanceof Number) {
      return String.valueOf(((Number) value));
    }
    return null;
  }

  public final Delivery parse(String input) throws DeliveryException {
    JSONObject json;
    // Blank or null input fails before any parsing, with an empty field name because no single
    // field is at fault.
    if (input == null || StringsKt.isBlank(((CharSequence) input))) {
      throw new DeliveryException("", "not_json", "The argument must be a JSON object.");
    }

    try {
      json = new JSONObject(input);
    } catch (Exception e) {
      // Any parse failure, including text whose top level is an array rather than an object, maps
      // to the same not_json error.
      throw new DeliveryException("", "not_json", "The argument must be a JSON object.");
    }
    // A missing or null schema means version 1; a value optInt cannot read, such as "abc", becomes
    // -1 and is rejected as schema_invalid, so only 1 passes the next two checks.
    int schema = json.has("schema") && !json.isNull("schema") ? json.optInt("schema", -1) : 1;
    if (schema < 1) {
      throw new DeliveryException("schema", "schema_invalid", "schema must be a positive integer.");
    }
    if (schema > 1) {
      throw new DeliveryException(
          "schema", "schema_unsupported",
          "schema " + schema + " is newer than this app understands (1).");
    }

    String transactionId = readString(json, "transactionId");
    if (transactionId == null) {
      throw new DeliveryException("transactionId", "format", "transactionId must be a string.");
    }
    if (transactionId.length() == 0) {
      throw new DeliveryException("transactionId", "required", "transactionId is required.");
    }
    // The length limit is checked here because the pattern itself has no upper bound.
    if (transactionId.length() > 128 || !transactionIdPattern.matches(transactionId)) {
      throw new DeliveryException(
          "transactionId", "format",
          "transactionId: up to 128 characters, letters, digits and . _ : / -");
    }

    String unitId = readString(json, "unitId");
    if (unitId == null) {
      throw new DeliveryException("unitId", "format", "unitId must be a string.");
    }
    if (unitId.length() == 0) {
      throw new DeliveryException("unitId", "required", "unitId is required.");
    }
    // unitId and productId are only trimmed and length-checked; any characters are allowed.
    if (unitId.length() > 64) {
      throw new DeliveryException("unitId", "too_long", "unitId: up to 64 characters.");
    }

    String productId = readString(json, "productId");
    if (productId == null) {
      throw new DeliveryException("productId", "format", "productId must be a string.");
    }
    if (productId.length() == 0) {
      throw new DeliveryException("productId", "required", "productId is required.");
    }
    if (productId.length() > 64) {
      throw new DeliveryException("productId", "too_long", "productId: up to 64 characters.");
    }

    // The volume may arrive as a number. It is rounded to three places and still only accepted
    // as a plain decimal with at most three places: no thousands separators, no exponent.
    Object volumeValue = json.opt("volumeDelivered");
    String volumeText;
    // A number is rounded to three places first: 1250.5004 gives 1250500.4 thousandths, which
    // rounds to 1250500, so the value is 1250.5. Whole results are printed through long, so 12.0
    // becomes "12" and not "12.0". 0.0004 rounds to 0 and later fails as not_positive. A value of
    // ten million or more that keeps a fraction, such as 12345678.5, prints in exponent form and
    // fails the pattern as format rather than too_large.
    if (volumeValue instanceof Number) {
      double n = ((Number) volumeValue).doubleValue();
      if (Double.isNaN(n) || Double.isInfinite(n)) {
        throw new DeliveryException(
            "volumeDelivered", "format", "volumeDelivered must be a finite number.");
      }
      double rounded = Math.round(n * 1000.0) / 1000.0;
      volumeText =
          rounded == Math.floor(rounded)
              ? String.valueOf(((long) rounded))
              : String.valueOf(rounded);
    } else if (volumeValue instanceof String) {
      // Text is trimmed but not rounded, so "1.2345" fails the pattern instead of becoming 1.235.
      volumeText = StringsKt.trim(((CharSequence) volumeValue)).toString();
    } else {
      throw new DeliveryException(
          "volumeDelivered", "format",
          "volumeDelivered: a decimal number with a dot and up to 3 decimals, no separators, for example 1250.5");
    }
    if (!volumePattern.matches(volumeText)) {
      throw new DeliveryException(
          "volumeDelivered", "format",
          "volumeDelivered: a decimal number with a dot and up to 3 decimals, no separators, for example 1250.5");
    }
    // The number and text paths meet here; the text is parsed again, so "007.50" becomes 7.5.
    double volumeNumber = Double.parseDouble(volumeText);
    // The pattern allows no minus sign, so only zero values such as "0" or "0.000" reach this
    // error.
    if (!(volumeNumber > 0)) {
      throw new DeliveryException(
          "volumeDelivered", "not_positive",
          "volumeDelivered must be greater than zero. A visit with no off-load is not sent.");
    }
    // 1000000 itself passes; 1000000.001 is too_large.
    if (volumeNumber > 1_000_000) {
      throw new DeliveryException("volumeDelivered", "too_large", "volumeDelivered: at most 1000000.");
    }
    // The stored text is rebuilt from the parsed number, so "007.50" is kept as "7.5" and
    // "1000000.000" as "1000000".
    String volumeDelivered =
        volumeNumber == Math.floor(volumeNumber)
            ? String.valueOf(((long) volumeNumber))
            : String.valueOf(volumeNumber);

    String volumeUnitRaw = readString(json, "volumeUnit");
    if (volumeUnitRaw == null) {
      throw new DeliveryException("volumeUnit", "format", "volumeUnit must be a string.");
    }
    // Upper-casing uses Locale.ROOT so the result does not depend on the device locale; the length
    // limit is checked afterwards, and upper-casing can lengthen some letters, such as ß becoming
    // SS.
    String volumeUnit = volumeUnitRaw.toUpperCase(Locale.ROOT);
    if (volumeUnit.length() == 0) {
      throw new DeliveryException("volumeUnit", "required", "volumeUnit is required (for example L).");
    }
    if (volumeUnit.length() > 8) {
      throw new DeliveryException("volumeUnit", "too_long", "volumeUnit: up to 8 characters.");
    }

    String volumeBasisRaw = readString(json, "volumeBasis");
    if (volumeBasisRaw == null) {
      // A non-text basis is treated as empty, so missing, null and non-text values all end in the
      // same format error below.
      volumeBasisRaw = "";
    }
    String basisToken = volumeBasisRaw.toUpperCase(Locale.ROOT);
    String volumeBasis;
    boolean basisOk = true;
    // CORRECTED and TEMPERATURE_CORRECTED are accepted as NET.
    switch (basisToken) {
        case "GROSS" ->
            { volumeBasis = "GROSS"; }
        case "NET", "CORRECTED", "TEMPERATURE_CORRECTED" ->
            { volumeBasis = "NET"; }
        // Any other token, the empty one included, sets basisOk to false; volumeBasis gets a value
        // here only so that it is assigned on every path.
        default ->
            { basisOk = false; volumeBasis = ""; }
    }
    if (!basisOk) {
      throw new DeliveryException(
          "volumeBasis", "format", "volumeBasis must be GROSS or NET (NET means temperature corrected).");
    }

    String ticketNumberRaw = readString(json, "ticketNumber");
    // ticketNumber is optional: absent, null and non-text values all become empty text, and only
    // the length is checked.
    String ticketNumber = ticketNumberRaw == null ? "" : ticketNumberRaw;
    if (ticketNumber.length() > 64) {
      throw new DeliveryException("ticketNumber", "too_long", "ticketNumber: up to 64 characters.");
    }

    String completedAt = readString(json, "completedAt");
    if (completedAt == null) {
      throw new DeliveryException("completedAt", "format", "completedAt must be a string.");
    }
    if (completedAt.length() == 0) {
      throw new DeliveryException("completedAt", "required", "completedAt is required.");
    }
    // The pattern checks shape only: seconds are optional, up to three fraction digits are allowed
    // only after seconds, and the offset is Z or a signed hh:mm; digit ranges such as the month
    // are not checked here.
    if (!completedAtPattern.matches(completedAt)) {
      throw new DeliveryException(
          "completedAt", "format",
          "completedAt: ISO 8601 with a time zone offset, for example 2026-10-26T13:45:00-04:00");
    }

    // raw is the whole parsed object, so keys this parser never reads stay available to the
    // caller.
    return new Delivery(
        schema, transactionId, unitId, productId,
        volumeDelivered, volumeUnit, volumeBasis,
        ticketNumber, completedAt, json
    );
  }

  /** The checked delivery record, with the parsed JSON object kept as raw. */
  public static final class Delivery {
    private final int schema;
    private final String transactionId;
    private final String unitId;
    private final String productId;
    /**
     * Kept as normalized decimal text rather than a number, so callers get exactly the text that
     * passed the checks.
     */
    private final String volumeDelivered;
    private final String volumeUnit;
    /**
     * When built by parse, this is always GROSS or NET.
     */
    private final String volumeBasis;
    private final String ticketNumber;
    private final String completedAt;
    private final JSONObject raw;

    public Delivery(int schema, String transactionId, String unitId, String productId, String volumeDelivered, String volumeUnit, String volumeBasis, String ticketNumber, String completedAt, JSONObject raw) {
      // The constructor rejects null for every reference field, but it does not repeat any of
      // parse's checks, so a record built directly can hold values that parse would refuse.
      Intrinsics.checkNotNullParameter(transactionId, "transactionId");
      Intrinsics.checkNotNullParameter(unitId, "unitId");
      Intrinsics.checkNotNullParameter(productId, "productId");
      Intrinsics.checkNotNullParameter(volumeDelivered, "volumeDelivered");
      Intrinsics.checkNotNullParameter(volumeUnit, "volumeUnit");
      Intrinsics.checkNotNullParameter(volumeBasis, "volumeBasis");
      Intrinsics.checkNotNullParameter(ticketNumber, "ticketNumber");
      Intrinsics.checkNotNullParameter(completedAt, "completedAt");
      Intrinsics.checkNotNullParameter(raw, "raw");
      this.schema = schema;
      this.transactionId = transactionId;
      this.unitId = unitId;
      this.productId = productId;
      this.volumeDelivered = volumeDelivered;
      this.volumeUnit = volumeUnit;
      this.volumeBasis = volumeBasis;
      this.ticketNumber = ticketNumber;
      this.completedAt = completedAt;
      this.raw = raw;
    }

    public final String getCompletedAt() {
      return this.completedAt;
    }

    public final String getProductId() {
      return this.productId;
    }

    public final JSONObject getRaw() {
      return this.raw;
    }

    public final String getTicketNumber() {
      return this.ticketNumber;
    }

    public final String getTransactionId() {
      return this.transactionId;
    }

    @Override
    public final boolean equals(Object o) {
      // Compares all ten fields, starting with schema, the same fields that hashCode combines.
      if (this == o) {
        return true;
      }
      if (!(o instanceof Delivery)) {
        return false;
      }
      Delivery other = (Delivery) o;
      if (this.schema != other.schema) {
        return false;
      }
      if (!Intrinsics.areEqual(this.transactionId, other.transactionId)) {
        return false;
      }
      if (!Intrinsics.areEqual(this.unitId, other.unitId)) {
        return false;
      }
      if (!Intrinsics.areEqual(this.productId, other.productId)) {
        return false;
      }
      if (!Intrinsics.areEqual(this.volumeDelivered, other.volumeDelivered)) {
        return false;
      }
      if (!Intrinsics.areEqual(this.volumeUnit, other.volumeUnit)) {
        return false;
      }
      if (!Intrinsics.areEqual(this.volumeBasis, other.volumeBasis)) {
        return false;
      }
      if (!Intrinsics.areEqual(this.ticketNumber, other.ticketNumber)) {
        return false;
      }
      if (!Intrinsics.areEqual(this.completedAt, other.completedAt)) {
        return false;
      }
      if (!Intrinsics.areEqual(this.raw, other.raw)) {
        return false;
      }
      return true;
    }

    public final String getUnitId() {
      return this.unitId;
    }

    public final String getVolumeBasis() {
      return this.volumeBasis;
    }

    public final String getVolumeDelivered() {
      return this.volumeDelivered;
    }

    @Override
    public final int hashCode() {
      // Folds the same ten fields with the usual multiplier of 31, in the order equals checks
      // them.
      return ((((((((Integer.hashCode(this.schema) * 31 + this.transactionId.hashCode()) * 31 + this.unitId.hashCode()) * 31 + this.productId.hashCode()) * 31 + this.volumeDelivered.hashCode()) * 31 + this.volumeUnit.hashCode()) * 31 + this.volumeBasis.hashCode()) * 31 + this.ticketNumber.hashCode()) * 31 + this.completedAt.hashCode()) * 31 + this.raw.hashCode();
    }

    public final String getVolumeUnit() {
      return this.volumeUnit;
    }

    @Override
    public final String toString() {
      // raw is printed in full, so this text includes every key of the payload.
      return "Delivery(schema=" + this.schema + ", transactionId=" + this.transactionId + ", unitId=" + this.unitId + ", productId=" + this.productId + ", volumeDelivered=" + this.volumeDelivered + ", volumeUnit=" + this.volumeUnit + ", volumeBasis=" + this.volumeBasis + ", ticketNumber=" + this.ticketNumber + ", completedAt=" + this.completedAt + ", raw=" + this.raw + ")";
    }
  }

  /** The one field that does not pass, an error code, and the reason it fails. */
  public static final class DeliveryException extends Exception {
    private final String field;
        private final String code;
        private final String reason;

    public DeliveryException(String field, String code, String reason) {
      // The reason is also the exception message, so getMessage and getReason return the same
      // text.
      super(reason);
      Intrinsics.checkNotNullParameter(field, "field");
      Intrinsics.checkNotNullParameter(code, "code");
      Intrinsics.checkNotNullParameter(reason, "reason");
      this.field = field;
      this.code = code;
      this.reason = reason;
    }

    public final String getField() {
      return this.field;
    }

    public final String getReason() {
      return this.reason;
    }
  }
}
