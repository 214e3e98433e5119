package com.stripe.stripeterminal.external.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import com.stripe.stripeterminal.external.api.ApiError
import java.lang.reflect.Constructor

/**
 * The class handles the (de)serialization of [PaymentIntent] objects from and to JSON.
 */
public class PaymentIntentJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PaymentIntent>() {
    // Sets the options for the keys in the JSON object.
    private val options = JsonReader.Options.of(
        "id", "amount", "amountCapturable", "amountReceived", "application",
        "applicationFeeAmount", "canceledAt", "cancellationReason", "captureMethod", "charges",
        "clientSecret", "confirmationMethod", "created", "currency", "customer", "description",
        "invoice", "lastPaymentError", "livemode", "metadata", "onBehalfOf", "paymentMethod",
        "receiptEmail", "review", "setupFutureUsage", "statementDescriptor", "status",
        "transferGroup"
    )

    // Sets the adapters used to read and write key-value pairs in the JSON object.
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")
    /**
     * Adapters are shared by type: longAdapter reads every Long field, not only amount. The third
     * argument only labels the adapter. The non-null rule for Long fields comes from the `?:
     * throw` at each read.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "amount")
    /**
     * This asks for the same String type as stringAdapter. Whether a null is accepted is decided
     * at each call site, not by the adapter.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "application")
    private val nullableChargesListAdapter: JsonAdapter<ChargesList?> =
        moshi.adapter(ChargesList::class.java, emptySet(), "charges")
    /**
     * A null lastPaymentError is read as null. The branch still clears its mask bit.
     */
    private val nullableApiErrorAdapter: JsonAdapter<ApiError?> =
        moshi.adapter(ApiError::class.java, emptySet(), "lastPaymentError")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "livemode")
    /**
     * A parameterized type is needed so the map is read as String to String rather than as a raw
     * Map.
     */
    private val nullableMapOfStringStringAdapter: JsonAdapter<Map<String, String>?> =
        moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, String::class.java), emptySet(), "metadata")
    /**
     * The status adapter also clears its bit on null, so an explicit null status overrides the
     * default.
     */
    private val nullablePaymentIntentStatusAdapter: JsonAdapter<PaymentIntentStatus?> =
        moshi.adapter(PaymentIntentStatus::class.java, emptySet(), "status")

    @Volatile
    private var constructorRef: Constructor<PaymentIntent>? = null

    /**
     * The capacity 35 is the exact length of "GeneratedJsonAdapter(PaymentIntent)": 21 + 13 + 1.
     */
    override fun toString(): String = buildString(capacity = 35) {
        append("GeneratedJsonAdapter(").append("PaymentIntent").append(')')
    }

    /**
     * Converts a [PaymentIntent] object from a [JsonReader] object.
     *
     * @param reader A JsonReader object that reads the JSON.
     *
     * @return A PaymentIntent object.
     */
    override fun fromJson(reader: JsonReader): PaymentIntent = reader.run {
        var id: String? = null
        // 0L is only a placeholder that the synthetic constructor needs for a primitive slot. When
        // bit 1 stays set, the constructor default replaces it. It is never null on the direct
        // path, because bit 1 is cleared only after a non-null read.
        var amount: Long? = 0L
        var amountCapturable: Long? = 0L
        var amountReceived: Long? = 0L
        var application: String? = null
        var applicationFeeAmount: Long? = 0L
        var canceledAt: Long? = 0L
        var cancellationReason: String? = null
        var captureMethod: String? = null
        var charges: ChargesList? = null
        var clientSecret: String? = null
        var confirmationMethod: String? = null
        var created: Long? = 0L
        var currency: String? = null
        var customer: String? = null
        var description: String? = null
        var invoice: String? = null
        var lastPaymentError: ApiError? = null
        var livemode: Boolean? = false
        var metadata: Map<String, String>? = null
        var onBehalfOf: String? = null
        var paymentMethod: String? = null
        var receiptEmail: String? = null
        var review: String? = null
        var setupFutureUsage: String? = null
        var statementDescriptor: String? = null
        var status: PaymentIntentStatus? = null
        var transferGroup: String? = null
        // Starts with all bits set, meaning "use the default". A branch clears a bit only after it
        // assigns a value. For example, a missing "amount" leaves bit 1 (value 2) set, so mask0
        // stays unequal to -268435455.
        var mask0 = -1
        beginObject()
        while (hasNext()) {
            // selectName returns the key's index in options, or -1 for an unknown key. The when
            // branches depend on that index, so options must stay in constructor parameter order
            // and in sync with the branches.
            when (selectName(options)) {
                // Stores the ID in the variable.
                0 -> id = stringAdapter.fromJson(this) ?: throw Util.unexpectedNull("id", "id", this)

                // Stores the amount in the variable and marks it as set in the bitmask.
                1 -> {
                    // A JSON null for a non-null property throws unexpectedNull. It does not fall
                    // back to the default value.
                    amount = longAdapter.fromJson(this) ?: throw Util.unexpectedNull("amount", "amount", this)
                    mask0 = mask0 and -3
                }

                // Stores the amountCapturable in the variable and marks it as set in the bitmask.
                2 -> {
                    amountCapturable = longAdapter.fromJson(this) ?: throw Util.unexpectedNull("amountCapturable", "amountCapturable", this)
                    mask0 = mask0 and -5
                }

                // Stores the amountReceived in the variable and marks it as set in the bitmask.
                3 -> {
                    amountReceived = longAdapter.fromJson(this) ?: throw Util.unexpectedNull("amountReceived", "amountReceived", this)
                    mask0 = mask0 and -9
                }

                // Stores the application in the variable.
                4 -> {
                    // An explicit JSON null still clears the bit. A null present in the JSON
                    // therefore overrides any constructor default, while an absent key keeps the
                    // default.
                    application = nullableStringAdapter.fromJson(this)
                    mask0 = mask0 and -17
                }

                // Stores the applicationFeeAmount in the variable and marks it as set in the
                // bitmask.
                5 -> {
                    applicationFeeAmount = longAdapter.fromJson(this) ?: throw Util.unexpectedNull("applicationFeeAmount", "applicationFeeAmount", this)
                    mask0 = mask0 and -33
                }

                // Stores the canceledAt in the variable and marks it as set in the bitmask.
                6 -> {
                    canceledAt = longAdapter.fromJson(this) ?: throw Util.unexpectedNull("canceledAt", "canceledAt", this)
                    mask0 = mask0 and -65
                }

                // Stores the cancellationReason in the variable.
                7 -> {
                    cancellationReason = nullableStringAdapter.fromJson(this)
                    mask0 = mask0 and -129
                }

                // Stores the captureMethod in the variable.
                8 -> {
                    captureMethod = nullableStringAdapter.fromJson(this)
                    mask0 = mask0 and -257
                }

                // Stores the charges in the variable.
                9 -> {
                    charges = nullableChargesListAdapter.fromJson(this)
                    mask0 = mask0 and -513
                }

                // Stores the clientSecret in the variable.
                10 -> {
                    clientSecret = nullableStringAdapter.fromJson(this)
                    mask0 = mask0 and -1025
                }

                // Stores the confirmationMethod in the variable.
                11 -> {
                    confirmationMethod = nullableStringAdapter.fromJson(this)
                    mask0 = mask0 and -2049
                }

                // Stores the created in the variable and marks it as set in the bitmask.
                12 -> {
                    created = longAdapter.fromJson(this) ?: throw Util.unexpectedNull("created", "created", this)
                    mask0 = mask0 and -4097
                }

                // Stores the currency in the variable.
                13 -> {
                    currency = nullableStringAdapter.fromJson(this)
                    mask0 = mask0 and -8193
                }

                // Stores the customer in the variable.
                14 -> {
                    customer = nullableStringAdapter.fromJson(this)
                    mask0 = mask0 and -16385
                }

                // Stores the description in the variable.
                15 -> {
                    description = nullableStringAdapter.fromJson(this)
                    mask0 = mask0 and -32769
                }

                // Stores the invoice in the variable.
                16 -> {
                    invoice = nullableStringAdapter.fromJson(this)
                    mask0 = mask0 and -65537
                }

                // Stores the lastPaymentError in the variable.
                17 -> {
                    lastPaymentError = nullableApiErrorAdapter.fromJson(this)
                    mask0 = mask0 and -131073
                }

                // Stores the livemode in the variable and marks it as set in the bitmask.
                18 -> {
                    livemode = booleanAdapter.fromJson(this) ?: throw Util.unexpectedNull("livemode", "livemode", this)
                    mask0 = mask0 and -262145
                }

                // Stores the metadata in the variable.
                19 -> {
                    metadata = nullableMapOfStringStringAdapter.fromJson(this)
                    mask0 = mask0 and -524289
                }

                // Stores the onBehalfOf in the variable.
                20 -> {
                    onBehalfOf = nullableStringAdapter.fromJson(this)
                    mask0 = mask0 and -1048577
                }

                // Stores the paymentMethod in the variable.
                21 -> {
                    paymentMethod = nullableStringAdapter.fromJson(this)
                    // The JSON key "paymentMethod" fills the constructor parameter
                    // paymentMethodId. toJson maps it back the same way.
                    mask0 = mask0 and -2097153
                }

                // Stores the receiptEmail in the variable.
                22 -> {
                    receiptEmail = nullableStringAdapter.fromJson(this)
                    mask0 = mask0 and -4194305
                }

                // Stores the review in the variable.
                23 -> {
                    review = nullableStringAdapter.fromJson(this)
                    mask0 = mask0 and -8388609
                }

                // Stores the setupFutureUsage in the variable.
                24 -> {
                    setupFutureUsage = nullableStringAdapter.fromJson(this)
                    mask0 = mask0 and -16777217
                }

                // Stores the statementDescriptor in the variable.
                25 -> {
                    statementDescriptor = nullableStringAdapter.fromJson(this)
                    mask0 = mask0 and -33554433
                }

                // Stores the status in the variable.
                26 -> {
                    status = nullablePaymentIntentStatusAdapter.fromJson(this)
                    mask0 = mask0 and -67108865
                }

                // Stores the transferGroup in the variable.
                27 -> {
                    transferGroup = nullableStringAdapter.fromJson(this)
                    mask0 = mask0 and -134217729
                }
                -1 -> {
                    // Unknown name, skip it.
                    skipName()
                    // skipValue discards the whole value, including nested objects or arrays.
                    // Unknown keys therefore never fail the parse.
                    skipValue()
                }
            }
        }
        // This is called only after every name in the object has been consumed. It fails if the
        // reader is not at the end of the object.
        endObject()
        // Each default-able parameter clears its own bit in mask0, at the parameter's position
        // counted from id at 0. The value -268435455 is ~0x0FFFFFFE, so it means bits 1 to 27 are
        // all cleared. Bit 0 (id, which has no default) and bits 28 to 31 stay set. So this path
        // runs only when every key from amount to transferGroup was present in the JSON.
        if (mask0 == -268435455) {
            // All parameters with defaults are set, invoke the constructor directly
            return PaymentIntent(
                id = id ?: throw Util.missingProperty("id", "id", this),
                amount = amount!!,
                amountCapturable = amountCapturable!!,
                amountReceived = amountReceived!!,
                application = application,
                applicationFeeAmount = applicationFeeAmount!!,
                canceledAt = canceledAt!!,
                cancellationReason = cancellationReason,
                captureMethod = captureMethod,
                charges = charges,
                clientSecret = clientSecret,
                confirmationMethod = confirmationMethod,
                created = created!!,
                currency = currency,
                customer = customer,
                description = description,
                invoice = invoice,
                lastPaymentError = lastPaymentError,
                livemode = livemode!!,
                metadata = metadata,
                onBehalfOf = onBehalfOf,
                paymentMethodId = paymentMethod,
                receiptEmail = receiptEmail,
                review = review,
                setupFutureUsage = setupFutureUsage,
                statementDescriptor = statementDescriptor,
                status = status,
                transferGroup = transferGroup
            )
        }
        // Otherwise use the synthetic constructor, which applies defaults for the unset parameters
        val localConstructor: Constructor<PaymentIntent> = this@PaymentIntentJsonAdapter.constructorRef ?: PaymentIntent::class.java.getDeclaredConstructor(
            String::class.java,
            Long::class.javaPrimitiveType,
            Long::class.javaPrimitiveType,
            Long::class.javaPrimitiveType,
            String::class.java,
            Long::class.javaPrimitiveType,
            Long::class.javaPrimitiveType,
            String::class.java,
            String::class.java,
            ChargesList::class.java,
            String::class.java,
            String::class.java,
            Long::class.javaPrimitiveType,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            ApiError::class.java,
            Boolean::class.javaPrimitiveType,
            Map::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            PaymentIntentStatus::class.java,
            String::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { this@PaymentIntentJsonAdapter.constructorRef = it }
        // The argument order and count must match the parameter types passed to
        // getDeclaredConstructor. mask0 tells the constructor which parameters to replace with
        // their defaults. A missing id throws missingProperty on both paths.
        return localConstructor.newInstance(
            /* id = */ id ?: throw Util.missingProperty("id", "id", this),
            /* amount = */ amount,
            /* amountCapturable = */ amountCapturable,
            /* amountReceived = */ amountReceived,
            /* application = */ application,
            /* applicationFeeAmount = */ applicationFeeAmount,
            /* canceledAt = */ canceledAt,
            /* cancellationReason = */ cancellationReason,
            /* captureMethod = */ captureMethod,
            /* charges = */ charges,
            /* clientSecret = */ clientSecret,
            /* confirmationMethod = */ confirmationMethod,
            /* created = */ created,
            /* currency = */ currency,
            /* customer = */ customer,
            /* description = */ description,
            /* invoice = */ invoice,
            /* lastPaymentError = */ lastPaymentError,
            /* livemode = */ livemode,
            /* metadata = */ metadata,
            /* onBehalfOf = */ onBehalfOf,
            /* paymentMethodId = */ paymentMethod,
            /* receiptEmail = */ receiptEmail,
            /* review = */ review,
            /* setupFutureUsage = */ setupFutureUsage,
            /* statementDescriptor = */ statementDescriptor,
            /* status = */ status,
            /* transferGroup = */ transferGroup,
            /* mask0 = */ mask0,
            /* DefaultConstructorMarker */ null
        )
    }

    /**
     * Writes a [PaymentIntent] object to a [JsonWriter] object.
     *
     * @param writer A JsonWriter object that writes the JSON.
     * @param value_ A PaymentIntent object.
     */
    override fun toJson(writer: JsonWriter, value_: PaymentIntent?) {
        // A null PaymentIntent is rejected here. Callers that need to write null must wrap this
        // adapter with nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.run {
            // Keys are always written in this fixed order, whatever order they had when read.
            // Whether keys with null values appear depends on the writer's serializeNulls setting.
            beginObject()
            name("id")
            // id is non-null on PaymentIntent, so the non-null string adapter is used.
            stringAdapter.toJson(this, value_.id)
            name("amount")
            longAdapter.toJson(this, value_.amount)
            name("amountCapturable")
            longAdapter.toJson(this, value_.amountCapturable)
            name("amountReceived")
            longAdapter.toJson(this, value_.amountReceived)
            name("application")
            nullableStringAdapter.toJson(this, value_.application)
            name("applicationFeeAmount")
            longAdapter.toJson(this, value_.applicationFeeAmount)
            name("canceledAt")
            longAdapter.toJson(this, value_.canceledAt)
            name("cancellationReason")
            nullableStringAdapter.toJson(this, value_.cancellationReason)
            name("captureMethod")
            nullableStringAdapter.toJson(this, value_.captureMethod)
            name("charges")
            nullableChargesListAdapter.toJson(this, value_.charges)
            name("clientSecret")
            nullableStringAdapter.toJson(this, value_.clientSecret)
            name("confirmationMethod")
            nullableStringAdapter.toJson(this, value_.confirmationMethod)
            name("created")
            longAdapter.toJson(this, value_.created)
            name("currency")
            nullableStringAdapter.toJson(this, value_.currency)
            name("customer")
            nullableStringAdapter.toJson(this, value_.customer)
            name("description")
            nullableStringAdapter.toJson(this, value_.description)
            name("invoice")
            nullableStringAdapter.toJson(this, value_.invoice)
            name("lastPaymentError")
            nullableApiErrorAdapter.toJson(this, value_.lastPaymentError)
            name("livemode")
            // livemode is a primitive Boolean, so a value is always written.
            booleanAdapter.toJson(this, value_.livemode)
            name("metadata")
            nullableMapOfStringStringAdapter.toJson(this, value_.metadata)
            name("onBehalfOf")
            nullableStringAdapter.toJson(this, value_.onBehalfOf)
            name("paymentMethod")
            // The paymentMethodId property is written under the key "paymentMethod", so fromJson
            // can read it back.
            nullableStringAdapter.toJson(this, value_.paymentMethodId)
            name("receiptEmail")
            nullableStringAdapter.toJson(this, value_.receiptEmail)
            name("review")
            nullableStringAdapter.toJson(this, value_.review)
            name("setupFutureUsage")
            nullableStringAdapter.toJson(this, value_.setupFutureUsage)
            name("statementDescriptor")
            nullableStringAdapter.toJson(this, value_.statementDescriptor)
            name("status")
            nullablePaymentIntentStatusAdapter.toJson(this, value_.status)
            name("transferGroup")
            nullableStringAdapter.toJson(this, value_.transferGroup)
            endObject()
        }
    }
}
