/*
 * Converts a Refund to and from a JSON object with Moshi, across fifteen named properties.
 * fromJson walks the object once, matches each key to its index in options, and decodes the value
 * with one of four delegate adapters. It then calls the Refund constructor with everything it
 * collected. Only id is required; every other property is nullable, so an absent key and an
 * explicit null both end up as null. toJson writes the same fifteen keys in the same order, using
 * the JSON names rather than the Kotlin property names.
 */
package com.stripe.stripeterminal.external.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull

class RefundJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Refund>() {
  /**
   * The position in this list is the index selectName returns, and the branches in fromJson rely
   * on this order. charge and paymentIntent are the JSON keys for chargeId and paymentIntentId.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "amount", "charge",
      "currency", "description", "metadata", "paymentIntent", "reason", "status",
      "balanceTransaction", "failureBalanceTransaction", "failureReason", "receiptNumber",
      "sourceTransferReversal", "transferReversal")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, setOf(),
      "id")

  /**
   * Uses the boxed Long type so a JSON null decodes to null instead of failing, as a primitive
   * adapter would.
   */
  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      setOf(), "amount")

  /**
   * This single adapter serves all twelve nullable string properties, for both reading and
   * writing.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      setOf(), "chargeId")

  private val nullableMapOfStringStringAdapter: JsonAdapter<Map<String, String>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, String::class.java),
      setOf(), "metadata")

  override fun toString(): String = buildString(28) {
      append("GeneratedJsonAdapter(").append("Refund").append(')') }

  override fun fromJson(reader: JsonReader): Refund {
    // Every local starts as null, so any key the JSON omits stays null. Only id is checked after
    // the loop.
    var id: String? = null
    var amount: Long? = null
    var chargeId: String? = null
    var currency: String? = null
    var description: String? = null
    var metadata: Map<String, String>? = null
    var paymentIntentId: String? = null
    var reason: String? = null
    var status: String? = null
    var balanceTransaction: String? = null
    var failureBalanceTransaction: String? = null
    var failureReason: String? = null
    var receiptNumber: String? = null
    var sourceTransferReversal: String? = null
    var transferReversal: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key overwrites the earlier value, and unknown keys take the -1 branch.
      when (reader.selectName(options)) {
        -1 -> {
          // Skipping both the name and the value lets the object carry fields this model does not
          // know about, including nested objects or arrays.
          reader.skipName()
          reader.skipValue()
        }
        // An explicit JSON null for id fails here immediately, and the error names both the
        // property and the JSON key.
        0 -> id = stringAdapter.fromJson(reader) ?: throw unexpectedNull("id", "id", reader)
        // A JSON amount of 500 becomes 500L; null or a missing key leaves amount null.
        1 -> amount = nullableLongAdapter.fromJson(reader)
        2 -> chargeId = nullableStringAdapter.fromJson(reader)
        3 -> currency = nullableStringAdapter.fromJson(reader)
        4 -> description = nullableStringAdapter.fromJson(reader)
        5 -> metadata = nullableMapOfStringStringAdapter.fromJson(reader)
        6 -> paymentIntentId = nullableStringAdapter.fromJson(reader)
        7 -> reason = nullableStringAdapter.fromJson(reader)
        8 -> status = nullableStringAdapter.fromJson(reader)
        9 -> balanceTransaction = nullableStringAdapter.fromJson(reader)
        10 -> failureBalanceTransaction = nullableStringAdapter.fromJson(reader)
        11 -> failureReason = nullableStringAdapter.fromJson(reader)
        12 -> receiptNumber = nullableStringAdapter.fromJson(reader)
        13 -> sourceTransferReversal = nullableStringAdapter.fromJson(reader)
        14 -> transferReversal = nullableStringAdapter.fromJson(reader)
      }
    }
    // The id check follows endObject, so a missing id is reported only after the whole object has
    // been consumed.
    reader.endObject()
    // No parameter relies on a constructor default here, so the plain constructor is used and no
    // mask is tracked.
    return Refund(
        id = id ?: throw missingProperty("id", "id", reader),
        amount = amount,
        chargeId = chargeId,
        currency = currency,
        description = description,
        metadata = metadata,
        paymentIntentId = paymentIntentId,
        reason = reason,
        status = status,
        balanceTransaction = balanceTransaction,
        failureBalanceTransaction = failureBalanceTransaction,
        failureReason = failureReason,
        receiptNumber = receiptNumber,
        sourceTransferReversal = sourceTransferReversal,
        transferReversal = transferReversal
    )
  }

  /**
   * Null input throws rather than writing JSON null; a caller that needs null output has to wrap
   * this adapter with nullSafe().
   */
  override fun toJson(writer: JsonWriter, value_: Refund?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys are written in the same order as options. Null-valued properties are passed to the
    // writer as nulls, so whether they appear depends on its serializeNulls setting.
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("amount")
    nullableLongAdapter.toJson(writer, value_.amount)
    writer.name("charge")
    nullableStringAdapter.toJson(writer, value_.chargeId)
    writer.name("currency")
    nullableStringAdapter.toJson(writer, value_.currency)
    writer.name("description")
    nullableStringAdapter.toJson(writer, value_.description)
    writer.name("metadata")
    nullableMapOfStringStringAdapter.toJson(writer, value_.metadata)
    writer.name("paymentIntent")
    nullableStringAdapter.toJson(writer, value_.paymentIntentId)
    writer.name("reason")
    nullableStringAdapter.toJson(writer, value_.reason)
    writer.name("status")
    nullableStringAdapter.toJson(writer, value_.status)
    writer.name("balanceTransaction")
    nullableStringAdapter.toJson(writer, value_.balanceTransaction)
    writer.name("failureBalanceTransaction")
    nullableStringAdapter.toJson(writer, value_.failureBalanceTransaction)
    writer.name("failureReason")
    nullableStringAdapter.toJson(writer, value_.failureReason)
    writer.name("receiptNumber")
    nullableStringAdapter.toJson(writer, value_.receiptNumber)
    writer.name("sourceTransferReversal")
    nullableStringAdapter.toJson(writer, value_.sourceTransferReversal)
    writer.name("transferReversal")
    nullableStringAdapter.toJson(writer, value_.transferReversal)
    writer.endObject()
  }
}
