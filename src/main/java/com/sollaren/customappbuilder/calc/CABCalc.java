package com.sollaren.customappbuilder.calc;

import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.FormFieldDuration;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Evaluates a compiled expression in reverse Polish order on a stack. Integers are BigInteger and
 * decimals are BigDecimal. Missing values are marker objects (CABCalcNullValue and its date-time
 * and duration variants), not Java null, because every operation calls getClass on its operands
 * and a Java null would throw NullPointerException.
 */
public class CABCalc {
    /**
     * Digits kept after the point by division and by a decimal final result, e.g. 2 / 3 gives
     * 0.666666667 with HALF_UP.
     */
    private static final int SCALE = 9;
    public static final RoundingMode ROUND_MODE = RoundingMode.HALF_UP;
    /**
     * Computes left (that1) plus right (this1). Integer plus integer stays BigInteger, and a
     * decimal on either side makes the result BigDecimal. Durations add only to durations, so a
     * duration plus a number throws.
     */
    private Number addValue(Object this1, Object that1) throws CABCalcException {

        Class bigDecimalClass = this1.getClass(); //Right/Second hand side
        Class bigDecimalClass2 = that1.getClass(); //Left/First hand side

        //Handle nulls
        Number nullResult = handleNullClass(bigDecimalClass, bigDecimalClass2);
        // A null marker on either side returns before any cast, so missing values never reach the
        // typed branches.
        if (nullResult != null)
            return nullResult;

        //Handle Integer/Decimal addition
        else if (bigDecimalClass == BigInteger.class && bigDecimalClass2 == BigInteger.class)
            return ((BigInteger) that1).add((BigInteger) this1);


        else if (bigDecimalClass == BigDecimal.class && bigDecimalClass2 == BigDecimal.class)
            return ((BigDecimal) that1).add((BigDecimal) this1);
        else if (bigDecimalClass == BigDecimal.class && bigDecimalClass2 == BigInteger.class)
            return (new BigDecimal((BigInteger) that1).add((BigDecimal) this1));
        else if (bigDecimalClass ==BigInteger.class && bigDecimalClass2 == BigDecimal.class)
            return (((BigDecimal) that1).add(new BigDecimal((BigInteger) this1)));
        //Handle Interval addition
        else if (bigDecimalClass == FormFieldDuration.class && bigDecimalClass2 == FormFieldDuration.class )
            return ((FormFieldDuration) that1).add((FormFieldDuration) this1);

        else
            throw new CABCalcException("Unsupported data type");


    }
    /**
     * Logical AND where both sides must be Boolean. A plain null marker on either side yields
     * false.
     */
    private Boolean andValues(Object this1, Object that1) throws CABCalcException {

        Class bigDecimalClass = this1.getClass(); //Right/Second hand side
        Class bigDecimalClass2 = that1.getClass(); //Left/First hand side

        Boolean nullResult = handleNullClassBool(bigDecimalClass, bigDecimalClass2);

        if(nullResult != null)
            return nullResult;

        else if ((bigDecimalClass == Boolean.class && bigDecimalClass2 == Boolean.class))
            return (Boolean) that1 && (Boolean) this1;
        else
            throw new CABCalcException("Unsupported data type");

    }

    /**
     * Computes left (that1) divided by right (this1) to SCALE places. Numeric pairs come back as
     * BigDecimal, e.g. BigInteger 1 / BigInteger 3 gives 0.333333333.
     */
    private Number divideValue(Object this1, Object that1) throws CABCalcException {
        final BigDecimal zeroDecimal = BigDecimal.ZERO;
        final BigInteger zeroInteger = BigInteger.ZERO;

        Class bigDecimalClass = this1.getClass(); //Right/Second hand side
        Class bigDecimalClass2 = that1.getClass(); //Left/First hand side

        Number nullResult = handleNullClass(bigDecimalClass, bigDecimalClass2);

        if(nullResult != null)
            return nullResult;

        else if (bigDecimalClass == BigInteger.class && bigDecimalClass2 == BigInteger.class)
        {
            BigInteger denominator = (BigInteger) that1;
            // A zero left side (that1) or a zero divisor (this1) returns BigInteger zero without
            // dividing.
            if (denominator.equals(zeroInteger) || ((BigInteger) this1).signum() == 0)
                return zeroInteger;
            else return (new BigDecimal(denominator))
                    .divide(new BigDecimal((BigInteger) this1), SCALE, ROUND_MODE);
        }
        else if (bigDecimalClass == BigDecimal.class && bigDecimalClass2 == BigDecimal.class){
            BigDecimal denominator = (BigDecimal) that1;
            // BigDecimal.equals also compares scale, so only a left side of exactly 0 with scale 0,
            // or a zero right side, takes this branch. A left value like 0.0 goes on to divide normally.
            if (denominator.equals(zeroDecimal) || ((BigDecimal) this1).signum() == 0)
                return zeroDecimal;
            else return denominator.divide((BigDecimal) this1, SCALE, ROUND_MODE);
        }
        else if (bigDecimalClass == BigDecimal.class && bigDecimalClass2 == BigInteger.class){
            BigInteger denom = (BigInteger) that1;
            if (denom.equals(zeroInteger) || ((BigDecimal) this1).signum() == 0)
                return zeroDecimal;
            else
                return (new BigDecimal(denom).divide((BigDecimal) this1, SCALE, ROUND_MODE));
        }
        else if (bigDecimalClass == BigInteger.class && bigDecimalClass2 == BigDecimal.class){
            BigDecimal denom = (BigDecimal) that1;
            if (denom.equals(zeroDecimal) || ((BigInteger) this1).signum() == 0)
                return zeroDecimal;
            else
                return (denom.divide(new BigDecimal((BigInteger) this1), SCALE, ROUND_MODE));
        }
        else if (bigDecimalClass == BigInteger.class && bigDecimalClass2 == FormFieldDuration.class) {
            //If someone tries to divide by 0, return a zero duration
            BigInteger denom = (BigInteger) this1;
            // Here this1 is the divisor, since the duration is the left operand.
            if (denom.equals(zeroInteger)) {
                return FormFieldDuration.zero();
            }
            return ((FormFieldDuration) that1).divide(((BigInteger) this1).longValue());
        }
        else if ((bigDecimalClass == BigDecimal.class && bigDecimalClass2 == FormFieldDuration.class)) {
            //If someone tries to divide by 0, return a zero duration
            BigDecimal denom = (BigDecimal) this1;
            // signum ignores scale, so a zero divisor written as 0, 0.0 or 0.00 all match here.
            if (denom.signum() == 0) {
                return FormFieldDuration.zero();
            }
            // The decimal divisor is handed over as a double.
            return ((FormFieldDuration) that1).divide(((BigDecimal) this1).doubleValue());
        }  else
            throw new CABCalcException("Unsupported data type");




    }

    /**
     * Builds a duration from a number of hours, e.g. 1.5 gives an hour and a half. Both number
     * types go through doubleValue.
     */
    private Number durationFromHours(Object this1) throws CABCalcException {
        Class biiDecimalClass = this1.getClass();
        Number nullResult = handleNullClass(biiDecimalClass);
        if (nullResult != null) return nullResult;
        else if (biiDecimalClass == BigInteger.class)
            return FormFieldDuration.fromHours(((BigInteger) this1).doubleValue(), false);
        else if (biiDecimalClass == BigDecimal.class)
            return FormFieldDuration.fromHours(((BigDecimal) this1).doubleValue(), false);
        else
            throw new CABCalcException("Unsupported data type");
    }

    /**
     * Any null marker, including a plain one, gives BigDecimal zero here. Other operations return
     * the no-result duration or BigInteger zero instead.
     */
    private Number durationToHours(Object this1) throws CABCalcException {
        Class biiDecimalClass = this1.getClass();
        Number nullResult = handleNullClass(biiDecimalClass);
        if (nullResult != null) {
            return BigDecimal.ZERO;
        }
        else if (biiDecimalClass == FormFieldDuration.class)
            return BigDecimal.valueOf(((FormFieldDuration) this1).toHours());
        else
            throw new CABCalcException("Unsupported data type");
    }

    /**
     * Single-operand form. The second class is null, which matches none of the marker classes.
     */
    private Number handleNullClass(Class this1){
        return handleNullClass(this1,null);
    }
    private Boolean handleNullClassBool(Class this1){
        return handleNullClassBool(this1,null);
    }

    /**
     * Compares left (that1) with right (this1). Numbers are compared as long or double, so
     * BigDecimal 1.0 and 1.00 count as equal here even though BigDecimal.equals would not. A
     * string left side is parsed with Integer.parseInt and compared with intValue. A plain null
     * marker makes the result false.
     */
    private Boolean isEqual(Object this1, Object that1) throws CABCalcException {
        Class bigDecimalClass = this1.getClass(); //Right/Second hand side
        Class bigDecimalClass2 = that1.getClass(); //Left/First hand side

        //Handle nulls
        Boolean nullResult = handleNullClassBool(bigDecimalClass, bigDecimalClass2);


        if (nullResult != null)
            return nullResult;
        else if (bigDecimalClass == BigInteger.class && bigDecimalClass2 == BigInteger.class)
            return ((BigInteger) that1).longValue() == ((BigInteger) this1).longValue();
        else if (bigDecimalClass == BigDecimal.class && bigDecimalClass2 == BigDecimal.class)
            return ((BigDecimal) that1).doubleValue() == ((BigDecimal) this1).doubleValue();
        else if (bigDecimalClass == BigDecimal.class && bigDecimalClass2 == BigInteger.class)
            return ((BigInteger) that1).longValue() == ((BigDecimal) this1).doubleValue();
        else if (bigDecimalClass == BigInteger.class && bigDecimalClass2 == BigDecimal.class)
            return ((BigDecimal) that1).doubleValue() == ((BigInteger) this1).longValue();
        else if (bigDecimalClass2 == String.class && bigDecimalClass == BigInteger.class)
            return Integer.parseInt(that1.toString()) == ((BigInteger) this1).intValue();
        else if (bigDecimalClass2 == ArrayList.class && bigDecimalClass == String[].class) {
            // List-versus-array case: the result is true only when every string in the right array
            // appears in the left list.
            String[] arrayThis1 = ((String[]) this1);
            ArrayList arrayThat1 = ((ArrayList) that1);
            // An empty left list is never equal. An empty right array with a non-empty list is
            // true, because the loop never runs.
            if (arrayThat1.size() == 0) return false;
            for (int i = 0; i < arrayThis1.length; i++){
                boolean foundMatch = false;
                for (Object thatTemp1 : arrayThat1){
                    // A non-string element reached before a match makes the whole comparison
                    // false.
                    if (thatTemp1.getClass() != String.class)
                        return false;
                    if (thatTemp1.equals(arrayThis1[i])){
                        foundMatch= true;
                        break;
                    }
                }
                if (!foundMatch)
                    return false;
            }
            return true;
        } else if (bigDecimalClass2 == ArrayList.class && bigDecimalClass == BigInteger.class)
        {
            // Integer-versus-list case: the result is true when any string element of the left
            // list parses to the same integer.
            BigInteger thisTemp1 = ((BigInteger) this1);
            ArrayList arrayThat1 = ((ArrayList) that1);
            if (arrayThat1.size() == 0) return false;
            for (Object that1temp1 : arrayThat1){
                // Non-string elements are skipped here, unlike in the array case above.
                if (that1temp1.getClass() != String.class)
                    continue;
                // A string that is not an integer makes new BigInteger throw
                // NumberFormatException.
                if (new BigInteger(that1temp1.toString()).compareTo(thisTemp1) == 0)
                    return true;
            }
            return false;
        }
        else
            throw new CABCalcException("Unsupported data type");
    }

    /**
     * True when left (that1) is greater than right (this1). This uses the same long and double
     * conversions and the same null-marker rule as isEqual.
     */
    private Boolean isGreaterThan(Object this1, Object that1) throws CABCalcException {

        Class bigDecimalClass = this1.getClass(); //Right/Second hand side
        Class bigDecimalClass2 = that1.getClass(); //Left/First hand side

        //Handle nulls
        Boolean nullResult = handleNullClassBool(bigDecimalClass, bigDecimalClass2);

        if (nullResult != null)
             return nullResult;

        else if (bigDecimalClass == BigInteger.class && bigDecimalClass2 == BigInteger.class)
            return ((BigInteger) that1).longValue() > ((BigInteger) this1).longValue();
        else if (bigDecimalClass == BigDecimal.class && bigDecimalClass2 == BigDecimal.class)
            return ((BigDecimal) that1).doubleValue() > ((BigDecimal) this1).doubleValue();
        else if (bigDecimalClass == BigDecimal.class && bigDecimalClass2 == BigInteger.class)
            return ((BigInteger) that1).longValue() > ((BigDecimal) this1).doubleValue();
        else if (bigDecimalClass == BigInteger.class && bigDecimalClass2 == BigDecimal.class)
            return ((BigDecimal) that1).doubleValue() > ((BigInteger) this1).longValue();
        else
            throw new CABCalcException("Unsupported data type");
    }

    /**
     * True when left (that1) is at least right (this1). Conversions and the null rule match
     * isEqual.
     */
    private Boolean isGreaterThanOrEqual(Object this1, Object that1) throws CABCalcException
    {
        Class bigDecimalClass = this1.getClass(); //Right/Second hand side
        Class bigDecimalClass2 = that1.getClass(); //Left/First hand side

        //Handle nulls
        Boolean nullResult = handleNullClassBool(bigDecimalClass, bigDecimalClass2);
        if  (nullResult != null)
            return nullResult;
                else if (bigDecimalClass == BigInteger.class && bigDecimalClass2 == BigInteger.class)
            return ((BigInteger) that1).longValue() >= ((BigInteger) this1).longValue();
        else if(bigDecimalClass == BigDecimal.class && bigDecimalClass2 == BigDecimal.class)
            return ((BigDecimal) that1).doubleValue() >= ((BigDecimal) this1).doubleValue();
        else if(bigDecimalClass == BigDecimal.class && bigDecimalClass2 == BigInteger.class)
            return ((BigInteger) that1).longValue() >= ((BigDecimal) this1).doubleValue();
        else if(bigDecimalClass == BigInteger.class && bigDecimalClass2 == BigDecimal.class)
            return ((BigDecimal) that1).doubleValue() >= ((BigInteger) this1).longValue();
        else
            throw new CABCalcException("Unsupported data type");
    }

    /**
     * True when left (that1) is below right (this1). Conversions and the null rule match isEqual.
     */
    private Boolean isLessThan(Object this1, Object that1) throws CABCalcException {
        Class bigDecimalClass = this1.getClass(); //Right/Second hand side
        Class bigDecimalClass2 = that1.getClass(); //Left/First hand side

        //Handle nulls
        Boolean nullResult = handleNullClassBool(bigDecimalClass, bigDecimalClass2);
        if (nullResult != null)
            return nullResult;
                else if (bigDecimalClass == BigInteger.class && bigDecimalClass2 == BigInteger.class)
            return ((BigInteger) that1).longValue() < ((BigInteger) this1).longValue();
        else if (bigDecimalClass == BigDecimal.class && bigDecimalClass2 == BigDecimal.class)
            return ((BigDecimal) that1).doubleValue() < ((BigDecimal) this1).doubleValue();
        else if (bigDecimalClass == BigDecimal.class && bigDecimalClass2 == BigInteger.class)
            return ((BigInteger) that1).longValue() < ((BigDecimal) this1).doubleValue();
        else if (bigDecimalClass == BigInteger.class && bigDecimalClass2 == BigDecimal.class)
            return ((BigDecimal) that1).doubleValue() <((BigInteger) this1).longValue();
        else
            throw new CABCalcException("Unsupported data type");
    }

    /**
     * True when left (that1) is at most right (this1). Conversions and the null rule match
     * isEqual.
     */
    private Boolean isLessThanOrEqualTo(Object this1, Object that1) throws CABCalcException {
        Class bigDecimalClass = this1.getClass(); //Right/Second hand side
        Class bigDecimalClass2 = that1.getClass(); //Left/First hand side

        //Handle nulls
        Boolean nullResult = handleNullClassBool(bigDecimalClass, bigDecimalClass2);

        if (nullResult != null)
            return nullResult;

        else if (bigDecimalClass == BigInteger.class && bigDecimalClass2 == BigInteger.class)
            return ((BigInteger) that1).longValue() <= ((BigInteger) this1).longValue();
        else if (bigDecimalClass == BigDecimal.class && bigDecimalClass2 == BigDecimal.class)
            return ((BigDecimal) that1).doubleValue() <= ((BigDecimal) this1).doubleValue();
        else if (bigDecimalClass == BigDecimal.class && bigDecimalClass2 == BigInteger.class)
            return ((BigInteger) that1).longValue() <= ((BigDecimal) this1).doubleValue();
        else if (bigDecimalClass == BigInteger.class && bigDecimalClass2 == BigDecimal.class)
            return ((BigDecimal) that1).doubleValue() <= ((BigInteger) this1).longValue();
        else
            throw new CABCalcException("Unsupported data type");
    }

    /**
     * A plain null marker gives false here as well, so a missing value is neither equal nor not
     * equal to anything.
     */
    private Boolean isNotEqual(Object this1, Object that1) throws CABCalcException {
        Class bigDecimalClass = this1.getClass(); //Right/Second hand side
        Class bigDecimalClass2 = that1.getClass(); //Left/First hand side

        //Handle nulls
        Boolean nullResult = handleNullClassBool(bigDecimalClass, bigDecimalClass2);
        if (nullResult != null)
            return nullResult;

        else if (bigDecimalClass == BigInteger.class && bigDecimalClass2 == BigInteger.class)
            return !(((BigInteger) that1).longValue() == ((BigInteger) this1).longValue());
        else if (bigDecimalClass == BigDecimal.class && bigDecimalClass2 == BigDecimal.class)
            return !(((BigDecimal) that1).doubleValue() == ((BigDecimal) this1).doubleValue());
        else if (bigDecimalClass == BigDecimal.class && bigDecimalClass2 == BigInteger.class)
            return !(((BigInteger) that1).longValue() == ((BigDecimal) this1).doubleValue());
        else if (bigDecimalClass == BigInteger.class && bigDecimalClass2 == BigDecimal.class)
            return !(((BigDecimal) that1).doubleValue() == ((BigInteger) this1).longValue());
        else

            throw new CABCalcException("Unsupported data type");
    }

    /**
     * this1 is the first function argument and must be a duration. that1 is the second argument,
     * an integer passed through intValue.
     */
    private Number mRound(Object this1, Object that1) throws CABCalcException
    {

        Class altIntegerClass = this1.getClass();
        Class altIntegerClass2 = that1.getClass();

        Number nullResult = handleNullClass(altIntegerClass, altIntegerClass2);

        if(nullResult != null) return nullResult;
        else if (altIntegerClass == FormFieldDuration.class && altIntegerClass2 == BigInteger.class)
            return ((FormFieldDuration) this1).mRound(((BigInteger) that1).intValue());
        else throw new CABCalcException("Unsupported data type");
    }

    /**
     * A duration may sit on either side. An integer factor goes in as a long and a decimal factor
     * as a double. Two durations throw.
     */
    private Number multiplyValue(Object this1, Object that1) throws CABCalcException {

        Class bigDecimalClass = this1.getClass();
        Class biiDecimalClass2 = that1.getClass();

        Number nullResult = handleNullClass(bigDecimalClass, biiDecimalClass2);

            if (nullResult != null)
                return nullResult;
            else if (bigDecimalClass == BigInteger.class && biiDecimalClass2 == BigInteger.class)
                return ((BigInteger) that1).multiply((BigInteger) this1);
            else if (bigDecimalClass == BigDecimal.class && biiDecimalClass2 == BigDecimal.class)
            {
                return ((BigDecimal) that1).multiply((BigDecimal) this1);
            }
            else if (bigDecimalClass == BigDecimal.class && biiDecimalClass2 == BigInteger.class)
                return (new BigDecimal((BigInteger) that1).multiply((BigDecimal) this1));
            else if (bigDecimalClass == BigInteger.class && biiDecimalClass2 == BigDecimal.class)
                return (((BigDecimal) that1).multiply(new BigDecimal((BigInteger) this1)));
            //Handle Interval multiplication
            else if (bigDecimalClass == FormFieldDuration.class && biiDecimalClass2 == BigInteger.class)
                return ((FormFieldDuration) this1).multiply(((BigInteger) that1).longValue());
            else if (bigDecimalClass == FormFieldDuration.class && biiDecimalClass2 == BigDecimal.class)
                return ((FormFieldDuration) this1).multiply(((BigDecimal) that1).doubleValue());
            else if (biiDecimalClass2 == FormFieldDuration.class && bigDecimalClass == BigInteger.class)
                return ((FormFieldDuration) that1).multiply(((BigInteger) this1).longValue());
            else if (biiDecimalClass2 == FormFieldDuration.class && bigDecimalClass == BigDecimal.class)
                return ((FormFieldDuration) that1).multiply(((BigDecimal) this1).doubleValue());
            else
                throw new CABCalcException("Unsupported data type");
    }

    /**
     * Only numbers can be negated, so a duration operand throws.
     */
    private Number negateValue(Object this1) throws CABCalcException {

            Class bigDecimalClass = this1.getClass();

        Number nullResult = handleNullClass(bigDecimalClass);

        if (nullResult != null)
            return nullResult;
        else if (bigDecimalClass == BigInteger.class)
            return ((BigInteger) this1).negate();

            else if (bigDecimalClass == BigDecimal.class)
                return ((BigDecimal) this1).negate();
            else
                throw new CABCalcException("Unsupported data type");

    }
    private Boolean notValue(Object this1) throws CABCalcException {

        Class bigDecimalClass = this1.getClass();

        Boolean nullResult = handleNullClassBool(bigDecimalClass);

        if (nullResult != null)
            return nullResult;
        else if(bigDecimalClass == Boolean.class)

            return !((Boolean)this1);
        else
            throw new CABCalcException("Unsupported data type");
    }

    /**
     * Logical OR. A plain null marker on either side yields false.
     */
    private Boolean orValues(Object this1, Object that1) throws CABCalcException {

        Class bigDecimalClass = this1.getClass(); //Right/Second hand side
        Class bigDecimalClass2 = that1.getClass(); //Left/First hand side

        Boolean nullResult = handleNullClassBool(bigDecimalClass, bigDecimalClass2);

        if(nullResult != null)
            return nullResult;

        else if (bigDecimalClass == Boolean.class && bigDecimalClass2 == Boolean.class)
            return (Boolean) that1 || (Boolean) this1;
        else
            throw new CABCalcException("Unsupported data type");

    }

    /**
     * Computes left (that1) minus right (this1). Two date-times give a duration of their
     * millisecond difference, e.g. 10:00 minus 09:30 is 1,800,000 ms.
     */
    private Number subtractValue(Object this1, Object that1) throws CABCalcException {

        Class bigDecimalClass = this1.getClass(); //Right/Second hand side
        Class bigDecimalClass2 = that1.getClass(); //Left/First hand side

        //Handle nulls
        Number nullResult = handleNullClass(bigDecimalClass, bigDecimalClass2);

        if (nullResult != null)
            return nullResult;

        //Handle Integer/Decimal subtraction
        else if (bigDecimalClass == BigInteger.class && bigDecimalClass2 == BigInteger.class)
            return ((BigInteger) that1).subtract((BigInteger) this1);
        else if (bigDecimalClass == BigDecimal.class && bigDecimalClass2 == BigDecimal.class)
            return ((BigDecimal) that1).subtract((BigDecimal) this1);
        else if (bigDecimalClass == BigDecimal.class && bigDecimalClass2 == BigInteger.class)
            return (new BigDecimal((BigInteger) that1)).subtract((BigDecimal) this1);
        else if (bigDecimalClass == BigInteger.class && bigDecimalClass2 == BigDecimal.class)
            return ((BigDecimal) that1).subtract(new BigDecimal((BigInteger) this1));
        //Handle Interval subtraction
        else if (bigDecimalClass == FormFieldDuration.class && bigDecimalClass2 == FormFieldDuration.class)
            return (((FormFieldDuration) that1)).subtract(((FormFieldDuration) this1));
        else if (bigDecimalClass == CustomDateTime.class && bigDecimalClass2 == CustomDateTime.class)
            return FormFieldDuration.fromMillis(((CustomDateTime) that1).getMillis() - ((CustomDateTime) this1).getMillis(), false);
        else
            throw new CABCalcException("Unsupported data type");
    }
    /**
     * Walks the tokens in reverse Polish order. Values are pushed; operators pop their operands
     * and push the result. The value on top at the end is returned. An empty token list makes the
     * final pop throw EmptyStackException, and anything left below the top is ignored.
     */
    public Object evaluateCompiledExpression(List<CABCalcToken> rpnEquation, FieldValuesListener fieldValuesListener, boolean evaluateMaxValues) throws CABCalcException {
        Stack<Object> evaluationStack = new Stack<Object>();

        for (CABCalcToken compiledToken : rpnEquation)
        {
            if (compiledToken.getTokenType() == CABCalcTokenType.Integer) {
                evaluationStack.push(new BigInteger(compiledToken.getTokenValue()));
            }
            else if (compiledToken.getTokenType() == CABCalcTokenType.Decimal) {
                evaluationStack.push(new BigDecimal(compiledToken.getTokenValue()));
            }
            else if (compiledToken.getTokenType() == CABCalcTokenType.Array) {
                evaluationStack.push(compiledToken.getTokenArrayValue());
            }
            else if (compiledToken.getTokenType() == CABCalcTokenType.FieldPath) {
                // A field the listener cannot supply throws CABCalcMissingValueException instead
                // of pushing a marker.
                getFieldValue(compiledToken, evaluationStack, fieldValuesListener, evaluateMaxValues);
            }
            else if (compiledToken.getTokenType() == CABCalcTokenType.AggregateFieldPath){
               // The aggregate path is pushed as a string for the aggregate token that follows,
               // which pops it as its key.
               evaluationStack.push(compiledToken.getTokenValue().toString());
            }
            else if (compiledToken.isOperator() || compiledToken.getTokenType() == CABCalcTokenType.Function){
                execOperation(compiledToken, evaluationStack);
            }
            else if (compiledToken.isAggregate()) {
                getAggregateValue(compiledToken, evaluationStack, fieldValuesListener, evaluateMaxValues);
            }

        }
        Object fn;



        fn = evaluationStack.pop();
        if (fn instanceof BigDecimal)
        {
            // equals is scale-sensitive, so only a scale-0 zero becomes 0.0. Any other decimal,
            // including 0.00, is reported with SCALE places, e.g. 0.5 becomes 0.500000000.
            if (((BigDecimal) fn).equals(BigDecimal.ZERO))
            {
                fn = ((BigDecimal) fn).setScale(1);

            }
            else {
                fn = ((BigDecimal) fn).setScale(SCALE, ROUND_MODE);
            }
        }
        else if (fn instanceof  CABCalcNullValueDuration) {
            // A null duration left at the end is returned to the caller as the no-result duration.
            fn = FormFieldDuration.noResult();
        }
        return fn;


    }



    /**
     * Binary operators pop twice inside one call. Java evaluates arguments left to right, so this1
     * gets the top (right) value and that1 the one beneath it (left).
     */
    public void execOperation(CABCalcToken compiledToken, Stack<Object> evaluationStack) throws CABCalcException {
        Object fn;
        if (compiledToken.getTokenType() == CABCalcTokenType.UnaryMinus) {
            fn = negateValue(evaluationStack.pop());
        } else if (compiledToken.getTokenType() == CABCalcTokenType.Plus) {
            fn = addValue(evaluationStack.pop(), evaluationStack.pop());
        } else if (compiledToken.getTokenType() == CABCalcTokenType.Minus) {
            fn = subtractValue(evaluationStack.pop(), evaluationStack.pop());
        } else if (compiledToken.getTokenType() == CABCalcTokenType.Mult) {
            fn = multiplyValue(evaluationStack.pop(), evaluationStack.pop());
        } else if (compiledToken.getTokenType() == CABCalcTokenType.Div) {
            fn = divideValue(evaluationStack.pop(), evaluationStack.pop());
        }
        else if (compiledToken.getTokenType() == CABCalcTokenType.LessThan){
            fn =  isLessThan(evaluationStack.pop(), evaluationStack.pop());
        } else if (compiledToken.getTokenType() == CABCalcTokenType.LessThanOrEqual) {
            fn = isLessThanOrEqualTo(evaluationStack.pop(), evaluationStack.pop());
        } else if (compiledToken.getTokenType() == CABCalcTokenType.GreaterThan){
            fn = isGreaterThan(evaluationStack.pop(), evaluationStack.pop());
        } else if (compiledToken.getTokenType() == CABCalcTokenType.GreaterThanOrEqual) {
            fn = isGreaterThanOrEqual(evaluationStack.pop(), evaluationStack.pop());
        } else if (compiledToken.getTokenType() == CABCalcTokenType.Equals){
            fn = isEqual(evaluationStack.pop(), evaluationStack.pop());
        } else if (compiledToken.getTokenType() == CABCalcTokenType.NotEquals){
            fn = isNotEqual(evaluationStack.pop(), evaluationStack.pop());
        } else if (compiledToken.getTokenType() == CABCalcTokenType.Or){
            fn = orValues(evaluationStack.pop(), evaluationStack.pop());
        } else if (compiledToken.getTokenType() == CABCalcTokenType.And){
            fn = andValues(evaluationStack.pop(), evaluationStack.pop());

        } else if (compiledToken.getTokenType() == CABCalcTokenType.Function)
        {
            if (compiledToken.getTokenValue().equals("not"))
            {
                fn = notValue(evaluationStack.pop());

            }
            else if (compiledToken.getTokenValue().equals("datediff")){
                // Functions pop their last argument first and pass it second, so this1 is the
                // first argument. As a result, datediff(a, b) computes b minus a.
                Object secondOp = evaluationStack.pop();
                fn = subtractValue(evaluationStack.pop(), secondOp);
            }
            else if (compiledToken.getTokenValue().equals("durationtohours"))
            {
                fn = durationToHours(evaluationStack.pop());
            }
            else if (compiledToken.getTokenValue().equals("durationfromhours"))
            {
                fn = durationFromHours(evaluationStack.pop());
            }
            else if (compiledToken.getTokenValue().equals("round"))
            {
                // Same order as datediff: the duration (first argument) becomes this1 and the
                // integer (second argument) becomes that1.
                Object secondOp = evaluationStack.pop();
                fn = mRound(evaluationStack.pop(), secondOp);
            }
            else
            {
                // Unknown function names consume nothing and push nothing, leaving the stack
                // unchanged.
                fn = null;
            }
        }
        else
        {
            fn = null;
        }

        // A null result pushes nothing. Every handled operation returns a value or throws.
        if (fn != null)
        {
            evaluationStack.push(fn);
        }



    }



    public void getAggregateValue(CABCalcToken compiledToken, Stack<Object> evaluationStack, FieldValuesListener fieldValuesListener, boolean evaluateToMaxValue) throws CABCalcMissingAggregateFunctionValueException {
        // Pops the key pushed by the preceding AggregateFieldPath token. A missing aggregate
        // throws instead of pushing null.
        String guid = evaluationStack.pop().toString();
        Object aggregateValue = fieldValuesListener.getAggregateValue(compiledToken.getTokenType(), guid, evaluateToMaxValue);
        if (aggregateValue == null) {
            throw new CABCalcMissingAggregateFunctionValueException(compiledToken.getTokenType(), guid);
        }

        evaluationStack.push(aggregateValue);
    }


    public void getFieldValue(CABCalcToken compiledToken, Stack<Object> evaluationStack, FieldValuesListener
            fieldValuesListener, boolean evaluateMaxValues) throws CABCalcMissingValueException  {
        String fieldAddress = compiledToken.getTokenValue().toString();
        Object fieldValue = fieldValuesListener.getFieldValue(fieldAddress, evaluateMaxValues);
        if (fieldValue == null)
            throw new CABCalcMissingValueException(fieldAddress);

        evaluationStack.push(fieldValue);
    }

    /**
     * Date-time and duration markers are checked first, so mixing one with a plain null marker
     * yields the no-result duration, not zero. A plain null marker on its own yields BigInteger
     * zero.
     */
    private Number handleNullClass(Class this1, Class that1)
    {
        Number nullResult;
        if (this1 == CABCalcNullValueDateTime.class ||
                that1 == CABCalcNullValueDateTime.class ||
                this1 == CABCalcNullValueDuration.class ||
                that1 == CABCalcNullValueDuration.class)
            nullResult =  FormFieldDuration.noResult();
        else if (this1 == CABCalcNullValue.class ||
                that1 == CABCalcNullValue.class)
            nullResult =  BigInteger.ZERO;
        else
            nullResult = null;

        return nullResult;
    }
    /**
     * Only the plain null marker maps to false. Date-time and duration markers are not matched
     * here, so they reach the caller's type checks.
     */
    private Boolean handleNullClassBool(Class this1, Class that1)
    {
        Boolean nullResult;
        if (this1 == CABCalcNullValue.class ||
                that1 == CABCalcNullValue.class)
            nullResult =  false; //In null case default to false
        else
            nullResult = null;

        return nullResult;
    }


}
