/*
 * Reads and writes Charge objects as JSON objects through Moshi. fromJson matches each incoming
 * name against a fixed table of names and decodes the value with one of the per-type adapters
 * created in the constructor. For every property it sees, it clears a bit in one of two masks.
 * After the object closes, the masks decide how Charge is built: through its normal constructor,
 * or through a reflected constructor that takes the masks and supplies defaults for absent
 * properties. toJson writes all properties back under the same names in a fixed order, and the
 * only state kept between calls is the cached reflected constructor.
 */
package com.stripe.stripeterminal.external.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("UNCHECKED_CAST", "MaximumLineLength")
public class ChargeJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Charge>() {
  /**
   * Order matters here. selectName returns the position of a matched name in this list, and both
   * the branches of the when in fromJson and the mask bits are keyed to that position, so
   * inserting a name shifts every later index and bit. The JSON names "paymentIntent" and
   * "paymentMethod" fill the properties paymentIntentId and paymentMethodId.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "amount",
      "amountRefunded", "application", "applicationFee", "applicationFeeAmount",
      "balanceTransaction", "captured", "created", "currency", "customer", "description",
      "dispute", "failureCode", "failureMessage", "invoice", "livemode", "metadata",
      "onBehalfOf", "order", "paid", "paymentIntent", "paymentMethod",
      "paymentMethodDetails", "receiptEmail", "receiptNumber", "receiptUrl", "refunded",
      "review", "statementDescriptor", "status", "transfer", "transferGroup")

  /**
   * Used only for id, which must be a non-null string.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "id")

  /**
   * Serves amount, amountRefunded, applicationFeeAmount and created; fromJson rejects a null
   * result from it for each of them.
   */
  private val longAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.java, emptySet(),
      "amount")

  /**
   * Serves every optional string property; a JSON null yields a null property without error.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter<String?>(String::class.java, emptySet(), "application")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.java,
      emptySet(), "captured")

  /**
   * The parameterized Map<String, String> type makes both keys and values of metadata decode as
   * strings.
   */
  private val nullableMapOfStringStringAdapter: JsonAdapter<Map<String, String>?> =
      moshi.adapter<Map<String, String>?>(Types.newParameterizedType(Map::class.java, String::class.java, String::class.java),
      emptySet(), "metadata")

  private val nullablePaymentMethodDetailsAdapter: JsonAdapter<PaymentMethodDetails?> =
      moshi.adapter<PaymentMethodDetails?>(PaymentMethodDetails::class.java, emptySet(),
      "paymentMethodDetails")

  @Volatile
  private var constructorRef: Constructor<Charge>? = null

  /**
   * The capacity 28 is exactly the length of "GeneratedJsonAdapter(Charge)".
   */
  override fun toString(): String = buildString(28) {
      append("GeneratedJsonAdapter(").append("Charge").append(')') }

  /**
   * Consumes one JSON object and returns a Charge, throwing a Moshi data exception when a required
   * value is null or id is absent.
   */
  @Suppress("LongMethod")
  override fun fromJson(reader: JsonReader): Charge? {
    var id: String? = null
    // Non-null Long and Boolean properties start at 0L or false only so that some value can be
    // passed to the reflected constructor. While their mask bit is still set, that constructor
    // ignores the value and applies the property's declared default.
    var amount: Long? = 0L
    var amountRefunded: Long? = 0L
    var application: String? = null
    var applicationFee: String? = null
    var applicationFeeAmount: Long? = 0L
    var balanceTransaction: String? = null
    var captured: Boolean? = false
    var created: Long? = 0L
    var currency: String? = null
    var customer: String? = null
    var description: String? = null
    var dispute: String? = null
    var failureCode: String? = null
    var failureMessage: String? = null
    var invoice: String? = null
    var livemode: Boolean? = false
    var metadata: Map<String, String>? = null
    var onBehalfOf: String? = null
    var order: String? = null
    var paid: Boolean? = false
    var paymentIntentId: String? = null
    var paymentMethodId: String? = null
    var paymentMethodDetails: PaymentMethodDetails? = null
    var receiptEmail: String? = null
    var receiptNumber: String? = null
    var receiptUrl: String? = null
    var refunded: Boolean? = false
    var review: String? = null
    var statementDescriptor: String? = null
    var status: String? = null
    var transfer: String? = null
    var transferGroup: String? = null
    // Bit n of mask0 stands for option index n (0 to 31), and bit 0 of mask1 for index 32; a set
    // bit means the property was not read. Bit 0 of mask0, for id, is never cleared because id has
    // no default and must appear.
    var mask0 = -1
    var mask1 = -1
    // beginObject fails when the next token is not the start of an object, so a JSON null or array
    // is rejected here.
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns -1 for a name not in options.
      when (reader.selectName(options)) {
        0 -> {
            id = stringAdapter.fromJson(reader)
            // A JSON null for a required property fails here, with the reader's path, instead of
            // being treated as a missing property.
            if (id == null) {
                throw Util.unexpectedNull("id", "id", reader)
            }
        }
        1 -> {
            amount = longAdapter.fromJson(reader)
            if (amount == null) {
                throw Util.unexpectedNull("amount", "amount", reader)
            }
            // x xor -1 is the bitwise complement, so this clears only bit 1. For example, -1 and
            // -3 gives -3 (binary ...11111101), marking amount as read.
            mask0 = mask0 and (0x2 xor -1)
        }
        2 -> {
            amountRefunded = longAdapter.fromJson(reader)
            if (amountRefunded == null) {
                throw Util.unexpectedNull("amountRefunded", "amountRefunded", reader)
            }
            mask0 = mask0 and (0x4 xor -1)
        }
        3 -> {
            application = nullableStringAdapter.fromJson(reader)
            // Optional properties clear their bit even when the value read is null. An explicit
            // null therefore overrides the default, while an absent key keeps it.
            mask0 = mask0 and (0x8 xor -1)
        }
        4 -> {
            applicationFee = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (0x10 xor -1)
        }
        5 -> {
            applicationFeeAmount = longAdapter.fromJson(reader)
            if (applicationFeeAmount == null) {
                throw Util.unexpectedNull("applicationFeeAmount", "applicationFeeAmount", reader)
            }
            mask0 = mask0 and (0x20 xor -1)
        }
        6 -> {
            balanceTransaction = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (0x40 xor -1)
        }
        7 -> {
            captured = booleanAdapter.fromJson(reader)
            if (captured == null) {
                throw Util.unexpectedNull("captured", "captured", reader)
            }
            mask0 = mask0 and (0x80 xor -1)
        }
        8 -> {
            created = longAdapter.fromJson(reader)
            if (created == null) {
                throw Util.unexpectedNull("created", "created", reader)
            }
            mask0 = mask0 and (0x100 xor -1)
        }
        9 -> {
            currency = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (0x200 xor -1)
        }
        10 -> {
            customer = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (0x400 xor -1)
        }
        11 -> {
            description = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (0x800 xor -1)
        }
        12 -> {
            dispute = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (0x1000 xor -1)
        }
        13 -> {
            failureCode = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (0x2000 xor -1)
        }
        14 -> {
            failureMessage = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (0x4000 xor -1)
        }
        15 -> {
            invoice = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (0x8000 xor -1)
        }
        16 -> {
            livemode = booleanAdapter.fromJson(reader)
            if (livemode == null) {
                throw Util.unexpectedNull("livemode", "livemode", reader)
            }
            mask0 = mask0 and (0x10000 xor -1)
        }
        17 -> {
            metadata = nullableMapOfStringStringAdapter.fromJson(reader)
            mask0 = mask0 and (0x20000 xor -1)
        }
        18 -> {
            onBehalfOf = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (0x40000 xor -1)
        }
        19 -> {
            order = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (0x80000 xor -1)
        }
        20 -> {
            paid = booleanAdapter.fromJson(reader)
            if (paid == null) {
                throw Util.unexpectedNull("paid", "paid", reader)
            }
            mask0 = mask0 and (0x100000 xor -1)
        }
        21 -> {
            paymentIntentId = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (0x200000 xor -1)
        }
        22 -> {
            paymentMethodId = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (0x400000 xor -1)
        }
        23 -> {
            // A null result from the PaymentMethodDetails adapter is kept as is.
            paymentMethodDetails = nullablePaymentMethodDetailsAdapter.fromJson(reader)
            mask0 = mask0 and (0x800000 xor -1)
        }
        24 -> {
            receiptEmail = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (0x1000000 xor -1)
        }
        25 -> {
            receiptNumber = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (0x2000000 xor -1)
        }
        26 -> {
            receiptUrl = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (0x4000000 xor -1)
        }
        27 -> {
            refunded = booleanAdapter.fromJson(reader)
            if (refunded == null) {
                throw Util.unexpectedNull("refunded", "refunded", reader)
            }
            mask0 = mask0 and (0x8000000 xor -1)
        }
        28 -> {
            review = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (0x10000000 xor -1)
        }
        29 -> {
            statementDescriptor = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (0x20000000 xor -1)
        }
        30 -> {
            status = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (0x40000000 xor -1)
        }
        31 -> {
            transfer = nullableStringAdapter.fromJson(reader)
            // 0x80000000 is a Long literal in Kotlin, so toInt() turns it into Int.MIN_VALUE to
            // address bit 31, the sign bit.
            mask0 = mask0 and (0x80000000.toInt() xor -1)
        }
        32 -> {
            transferGroup = nullableStringAdapter.fromJson(reader)
            // transferGroup is the 33rd property and falls past the 32 bits of mask0, so it uses
            // bit 0 of mask1.
            mask1 = mask1 and (0x1 xor -1)
        }
        -1 -> {
            // Unknown name, skip it.
            reader.skipName()
            // selectName leaves an unmatched name unread, so skipName must consume it before
            // skipValue discards the value, whatever its type.
            reader.skipValue()
        }
      }
    }
    // The object is closed before either constructor path runs, so a malformed end of the object
    // fails before any Charge is built.
    reader.endObject()
    // This holds only when every property except id was read. In that case mask0 keeps just bit 0
    // and mask1 is -2, all bits set except bit 0. For example, an object lacking only
    // transferGroup leaves mask1 at -1 and takes the reflective path below.
    if (mask0 == 0x1 && mask1 == -0x2) {
      // Every defaulted property was read on this path, so the !! calls cannot fail: each required
      // value either got a non-null reading or its branch threw. id alone can still be absent, and
      // then missingProperty is thrown.
      return Charge(
          id = id ?: throw Util.missingProperty("id", "id", reader),
          amount = amount!!,
          amountRefunded = amountRefunded!!,
          application = application,
          applicationFee = applicationFee,
          applicationFeeAmount = applicationFeeAmount!!,
          balanceTransaction = balanceTransaction,
          captured = captured!!,
          created = created!!,
          currency = currency,
          customer = customer,
          description = description,
          dispute = dispute,
          failureCode = failureCode,
          failureMessage = failureMessage,
          invoice = invoice,
          livemode = livemode!!,
          metadata = metadata,
          onBehalfOf = onBehalfOf,
          order = order,
          paid = paid!!,
          paymentIntentId = paymentIntentId,
          paymentMethodId = paymentMethodId,
          paymentMethodDetails = paymentMethodDetails,
          receiptEmail = receiptEmail,
          receiptNumber = receiptNumber,
          receiptUrl = receiptUrl,
          refunded = refunded!!,
          review = review,
          statementDescriptor = statementDescriptor,
          status = status,
          transfer = transfer,
          transferGroup = transferGroup
      )
    }
    // The parameter types mirror Charge's 33 properties in order, using primitive long and boolean
    // for the non-null Long and Boolean properties. They are followed by the two Int masks and the
    // DefaultConstructorMarker type that Kotlin adds to a constructor with default arguments.
    // getDeclaredConstructor throws if this list stops matching Charge.
    @Suppress("DEPRECATION")
    val localConstructor = this.constructorRef ?:
        Charge::class.java.getDeclaredConstructor(String::class.java, Long::class.javaPrimitiveType,
        Long::class.javaPrimitiveType, String::class.java, String::class.java,
        Long::class.javaPrimitiveType, String::class.java, Boolean::class.javaPrimitiveType,
        Long::class.javaPrimitiveType, String::class.java, String::class.java,
        String::class.java, String::class.java, String::class.java, String::class.java,
        String::class.java, Boolean::class.javaPrimitiveType, Map::class.java,
        String::class.java, String::class.java, Boolean::class.javaPrimitiveType,
        String::class.java, String::class.java, PaymentMethodDetails::class.java,
        String::class.java, String::class.java, String::class.java, Boolean::class.javaPrimitiveType,
        String::class.java, String::class.java, String::class.java, String::class.java,
        String::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        // Stored so later calls skip the reflective lookup.
        this.constructorRef = it
        }
    // Reflection unboxes the Long and Boolean values for the primitive parameters. The masks tell
    // the constructor which arguments to replace with defaults, and the trailing marker argument
    // is passed as null.
    return localConstructor.newInstance(
        id ?: throw Util.missingProperty("id", "id", reader),
        amount,
        amountRefunded,
        application,
        applicationFee,
        applicationFeeAmount,
        balanceTransaction,
        captured,
        created,
        currency,
        customer,
        description,
        dispute,
        failureCode,
        failureMessage,
        invoice,
        livemode,
        metadata,
        onBehalfOf,
        order,
        paid,
        paymentIntentId,
        paymentMethodId,
        paymentMethodDetails,
        receiptEmail,
        receiptNumber,
        receiptUrl,
        refunded,
        review,
        statementDescriptor,
        status,
        transfer,
        transferGroup,
        mask0,
        mask1,
        /* DefaultConstructorMarker */ null
    )
  }

  /**
   * Writes every property, required and optional, under the same JSON names fromJson reads,
   * including paymentIntent and paymentMethod for the two id properties.
   */
  override fun toJson(writer: JsonWriter, value: Charge?) {
    // A null Charge is rejected rather than written as JSON null; wrapping the adapter with
    // nullSafe handles null before this method is reached.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value.id)
    writer.name("amount")
    longAdapter.toJson(writer, value.amount)
    writer.name("amountRefunded")
    longAdapter.toJson(writer, value.amountRefunded)
    writer.name("application")
    // For a null value the nullable adapters write a JSON null. Whether the name then appears in
    // the output depends on the writer's serializeNulls setting.
    nullableStringAdapter.toJson(writer, value.application)
    writer.name("applicationFee")
    nullableStringAdapter.toJson(writer, value.applicationFee)
    writer.name("applicationFeeAmount")
    longAdapter.toJson(writer, value.applicationFeeAmount)
    writer.name("balanceTransaction")
    nullableStringAdapter.toJson(writer, value.balanceTransaction)
    writer.name("captured")
    booleanAdapter.toJson(writer, value.captured)
    writer.name("created")
    longAdapter.toJson(writer, value.created)
    writer.name("currency")
    nullableStringAdapter.toJson(writer, value.currency)
    writer.name("customer")
    nullableStringAdapter.toJson(writer, value.customer)
    writer.name("description")
    nullableStringAdapter.toJson(writer, value.description)
    writer.name("dispute")
    nullableStringAdapter.toJson(writer, value.dispute)
    writer.name("failureCode")
    nullableStringAdapter.toJson(writer, value.failureCode)
    writer.name("failureMessage")
    nullableStringAdapter.toJson(writer, value.failureMessage)
    writer.name("invoice")
    nullableStringAdapter.toJson(writer, value.invoice)
    writer.name("livemode")
    booleanAdapter.toJson(writer, value.livemode)
    writer.name("metadata")
    // A null metadata map goes through the same null handling as the nullable strings.
    nullableMapOfStringStringAdapter.toJson(writer, value.metadata)
    writer.name("onBehalfOf")
    nullableStringAdapter.toJson(writer, value.onBehalfOf)
    writer.name("order")
    nullableStringAdapter.toJson(writer, value.order)
    writer.name("paid")
    booleanAdapter.toJson(writer, value.paid)
    writer.name("paymentIntent")
    nullableStringAdapter.toJson(writer, value.paymentIntentId)
    writer.name("paymentMethod")
    nullableStringAdapter.toJson(writer, value.paymentMethodId)
    writer.name("paymentMethodDetails")
    nullablePaymentMethodDetailsAdapter.toJson(writer, value.paymentMethodDetails)
    writer.name("receiptEmail")
    nullableStringAdapter.toJson(writer, value.receiptEmail)
    writer.name("receiptNumber")
    nullableStringAdapter.toJson(writer, value.receiptNumber)
    writer.name("receiptUrl")
    nullableStringAdapter.toJson(writer, value.receiptUrl)
    writer.name("refunded")
    booleanAdapter.toJson(writer, value.refunded)
    writer.name("review")
    nullableStringAdapter.toJson(writer, value.review)
    writer.name("statementDescriptor")
    nullableStringAdapter.toJson(writer, value.statementDescriptor)
    writer.name("status")
    nullableStringAdapter.toJson(writer, value.status)
    writer.name("transfer")
    nullableStringAdapter.toJson(writer, value.transfer)
    writer.name("transferGroup")
    nullableStringAdapter.toJson(writer, value.transferGroup)
    writer.endObject()
  }
}
