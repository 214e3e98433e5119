/*
 * Converts a PaymentMethod to and from a JSON object with Moshi. fromJson matches each key to its
 * index in options and decodes the value with one of the per-type delegate adapters held in
 * fields. It records in a bit mask which defaultable properties were present, then builds the
 * object through the plain constructor or, if any were missing, through the synthetic constructor
 * that applies Kotlin defaults. toJson writes the seven properties back in a fixed order, with
 * "card" as the key for cardDetails. The only state kept between calls is the cached reflective
 * constructor.
 */
package com.stripe.stripeterminal.external.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.Constructor
import com.squareup.moshi.internal.Util
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull

class PaymentMethodJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PaymentMethod>() {
  /**
   * The position of each name is the index selectName returns, so this order must match the
   * branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "card", "created",
      "customer", "livemode", "metadata", "type")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, setOf(),
      "id")

  private val nullableCardDetailsAdapter: JsonAdapter<CardDetails?> = moshi.adapter(CardDetails::class.java,
      setOf(), "cardDetails")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, setOf(),
      "created")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      setOf(), "customer")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      setOf(), "livemode")

  private val nullableMapOfStringStringAdapter: JsonAdapter<Map<String, String>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, String::class.java),
      setOf(), "metadata")

  @Volatile
  private var constructorRef: Constructor<PaymentMethod>? = null

  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("PaymentMethod").append(')') }

  override fun fromJson(reader: JsonReader): PaymentMethod {
    var cardDetails: CardDetails? = null
    var created: Long = 0
    var customer: String? = null
    var livemode: Boolean = false
    var metadata: Map<String, String>? = null
    var type: String? = null
    var id: String? = null
    // Starts with every bit set. Bit n is cleared when constructor parameter n is read from JSON,
    // with id as bit 0, so a bit still set means that parameter should take its default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key is decoded again, and its later value overwrites the earlier one.
      when (reader.selectName(options)) {
        -1 -> {
          // Keys not in options are skipped together with their whole value, so extra fields do
          // not make parsing fail.
          reader.skipName()
          reader.skipValue()
        }
        // id has no default and no mask bit; an explicit JSON null fails here at once, while a
        // missing key fails only after the object is closed.
        0 -> id = stringAdapter.fromJson(reader) ?: throw unexpectedNull("id", "id", reader)
        1 -> {
          cardDetails = nullableCardDetailsAdapter.fromJson(reader)
          // $mask = $mask and (1 shl 1).inv()
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          // created and livemode are non-nullable primitives, so an explicit null throws, whereas
          // leaving the key out leaves the constructor default in force.
          created = longAdapter.fromJson(reader) ?: throw unexpectedNull("created", "created",
              reader)
          // $mask = $mask and (1 shl 2).inv()
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          customer = nullableStringAdapter.fromJson(reader)
          // $mask = $mask and (1 shl 3).inv()
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          livemode = booleanAdapter.fromJson(reader) ?: throw unexpectedNull("livemode", "livemode",
              reader)
          // $mask = $mask and (1 shl 4).inv()
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          metadata = nullableMapOfStringStringAdapter.fromJson(reader)
          // $mask = $mask and (1 shl 5).inv()
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          type = nullableStringAdapter.fromJson(reader)
          // $mask = $mask and (1 shl 6).inv()
          mask0 = mask0 and 0xffffffbf.toInt()
        }
      }
    }
    reader.endObject()
    // 0xffffff81 is -1 with bits 1 to 6 cleared, meaning all six defaultable fields were read.
    // Example: JSON with only id and type clears just bit 6, giving 0xffffffbf, so the reflective
    // branch runs and bits 1 to 5 tell the constructor to default cardDetails, created, customer,
    // livemode and metadata.
    return if (mask0 == 0xffffff81.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      PaymentMethod(
          id = id ?: throw missingProperty("id", "id", reader),
          cardDetails = cardDetails,
          created = created,
          customer = customer,
          livemode = livemode,
          metadata = metadata,
          type = type
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      val localConstructor: Constructor<PaymentMethod> = constructorRef ?: PaymentMethod::class.java.getDeclaredConstructor(String::class.java, CardDetails::class.java, Long::class.javaPrimitiveType, String::class.java, Boolean::class.javaPrimitiveType, Map::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
      // Arguments mirror the lookup above: the seven properties, then the mask, then a null
      // marker. The local 0 and false for created and livemode are ignored wherever their mask bit
      // is set.
      localConstructor.newInstance( 
          id ?: throw missingProperty("id", "id", reader), 
          cardDetails, 
          created, 
          customer, 
          livemode, 
          metadata, 
          type, 
          mask0, 
          /* DefaultConstructorMarker */ null)
    }
  }

  /**
   * Null input throws instead of writing JSON null. Whether null-valued properties appear in the
   * output depends on the writer's serializeNulls setting.
   */
  override fun toJson(writer: JsonWriter, value_: PaymentMethod?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("card")
    nullableCardDetailsAdapter.toJson(writer, value_.cardDetails)
    writer.name("created")
    longAdapter.toJson(writer, value_.created)
    writer.name("customer")
    nullableStringAdapter.toJson(writer, value_.customer)
    writer.name("livemode")
    booleanAdapter.toJson(writer, value_.livemode)
    writer.name("metadata")
    nullableMapOfStringStringAdapter.toJson(writer, value_.metadata)
    writer.name("type")
    nullableStringAdapter.toJson(writer, value_.type)
    writer.endObject()
  }
}
