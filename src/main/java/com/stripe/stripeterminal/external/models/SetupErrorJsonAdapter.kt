/*
 * Converts a SetupError to and from a JSON object with Moshi. fromJson reads seven nullable
 * properties and a required type, decoding paymentMethod through the adapter Moshi supplies for
 * PaymentMethod and type through the SetupErrorType adapter. It then calls the SetupError
 * constructor directly. toJson writes all eight keys in the same order as options.
 */
package com.stripe.stripeterminal.external.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull

class SetupErrorJsonAdapter(
  moshi: Moshi
) : JsonAdapter<SetupError>() {
  private val options: JsonReader.Options = JsonReader.Options.of("code", "declineCode", "docUrl",
      "message", "param", "paymentMethod", "paymentMethodType", "type")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      setOf(), "code")

  /**
   * The nested paymentMethod object is decoded by this delegate, so any exception it throws
   * propagates out of this fromJson.
   */
  private val nullablePaymentMethodAdapter: JsonAdapter<PaymentMethod?> =
      moshi.adapter(PaymentMethod::class.java, setOf(), "paymentMethod")

  /**
   * The non-nullable type means a null type is rejected on both the read path and the write path.
   */
  private val setupErrorTypeAdapter: JsonAdapter<SetupErrorType> = moshi.adapter(SetupErrorType::class.java,
      setOf(), "type")

  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("SetupError").append(')') }

  override fun fromJson(reader: JsonReader): SetupError {
    var code: String? = null
    var declineCode: String? = null
    var docUrl: String? = null
    var message: String? = null
    var param: String? = null
    var paymentMethod: PaymentMethod? = null
    var paymentMethodType: String? = null
    // type is nullable only while the object is being read, and it is checked once the loop ends.
    var type: SetupErrorType? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Keys outside options are skipped, and a repeated key keeps its last value.
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> code = nullableStringAdapter.fromJson(reader)
        1 -> declineCode = nullableStringAdapter.fromJson(reader)
        2 -> docUrl = nullableStringAdapter.fromJson(reader)
        3 -> message = nullableStringAdapter.fromJson(reader)
        4 -> param = nullableStringAdapter.fromJson(reader)
        5 -> paymentMethod = nullablePaymentMethodAdapter.fromJson(reader)
        6 -> paymentMethodType = nullableStringAdapter.fromJson(reader)
        // An explicit null type throws here; how an unrecognised type value is handled is left to
        // setupErrorTypeAdapter.
        7 -> type = setupErrorTypeAdapter.fromJson(reader) ?: throw unexpectedNull("type", "type",
            reader)
      }
    }
    reader.endObject()
    // Example: input holding only a "message" key reaches this point with type still null, so
    // missingProperty throws after the object has been closed.
    return SetupError(
        code = code,
        declineCode = declineCode,
        docUrl = docUrl,
        message = message,
        param = param,
        paymentMethod = paymentMethod,
        paymentMethodType = paymentMethodType,
        type = type ?: throw missingProperty("type", "type", reader)
    )
  }

  /**
   * Null input throws rather than writing JSON null.
   */
  override fun toJson(writer: JsonWriter, value_: SetupError?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("code")
    nullableStringAdapter.toJson(writer, value_.code)
    writer.name("declineCode")
    nullableStringAdapter.toJson(writer, value_.declineCode)
    writer.name("docUrl")
    nullableStringAdapter.toJson(writer, value_.docUrl)
    writer.name("message")
    nullableStringAdapter.toJson(writer, value_.message)
    writer.name("param")
    nullableStringAdapter.toJson(writer, value_.param)
    writer.name("paymentMethod")
    nullablePaymentMethodAdapter.toJson(writer, value_.paymentMethod)
    writer.name("paymentMethodType")
    nullableStringAdapter.toJson(writer, value_.paymentMethodType)
    writer.name("type")
    setupErrorTypeAdapter.toJson(writer, value_.type)
    writer.endObject()
  }
}
