/*
 * Evaluates an expression compiled into postfix (reverse Polish) tokens, using a stack of values.
 * evaluateCompiledExpression walks the tokens and pushes literals, arrays, and field or aggregate
 * values fetched through a FieldValuesListener. It hands each operator or function token to
 * execOperation, which pops the operands and calls a private helper for that operator. Each helper
 * first lets handleNullClass or handleNullClassBool turn marker objects into a default result,
 * then picks a branch by the exact runtime classes of the operands. Numbers come out as BigInteger
 * or BigDecimal, durations as FormFieldDuration, and comparisons and logic as Boolean, with the
 * final stack top given a fixed scale before it is returned.
 */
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
 * Has only static final fields, so it holds no per-evaluation state; each call to
 * evaluateCompiledExpression builds its own stack.
 */
public class CABCalc {
    /**
     * Number of fractional digits for every number-by-number division and for the final rescaling
     * of a non-zero BigDecimal result; for example, 2 / 3 gives 0.666666667.
     */
    private static final int SCALE = 9;
    /**
     * HALF_UP rounds a dropped digit of 5 or more away from zero, so 0.6666666666 cut to nine
     * places ends in 7.
     */
    public static final RoundingMode ROUND_MODE = RoundingMode.HALF_UP;
    /**
     * Computes left plus right. Integer plus integer stays BigInteger, and a
     * decimal on either side makes the result BigDecimal. Durations add only to durations, so a
     * duration plus a number throws.
     */
    private Number addValue(Object right, Object left) throws CABCalcException {

        // Operands must be non-null objects, since getClass is called on each; empty values are
        // represented by the marker classes tested in handleNullClass.
        Class rightClass = right.getClass(); //Right/Second hand side
        Class leftClass = left.getClass(); //Left/First hand side

        //Handle nulls
        Number nullResult = handleNullClass(rightClass, leftClass);
        // The marker check runs before the type branches, so a marker paired with any type gives a
        // default instead of the exception below. For example, a duration marker plus 5 gives
        // FormFieldDuration.noResult(), and a plain marker plus 5 gives BigInteger zero. Classes
        // are matched with ==, so a subclass of BigInteger or BigDecimal matches no branch and
        // throws.
        if (nullResult != null)
            return nullResult;

        //Handle Integer/Decimal addition
        else if (rightClass == BigInteger.class && leftClass == BigInteger.class)
            return ((BigInteger) left).add((BigInteger) right);


        else if (rightClass == BigDecimal.class && leftClass == BigDecimal.class)
            return ((BigDecimal) left).add((BigDecimal) right);
        else if (rightClass == BigDecimal.class && leftClass == BigInteger.class)
            return (new BigDecimal((BigInteger) left).add((BigDecimal) right));
        else if (rightClass ==BigInteger.class && leftClass == BigDecimal.class)
            return (((BigDecimal) left).add(new BigDecimal((BigInteger) right)));
        //Handle Interval addition
        else if (rightClass == FormFieldDuration.class && leftClass == FormFieldDuration.class )
            return ((FormFieldDuration) left).add((FormFieldDuration) right);

        else
            throw new CABCalcException("Unsupported data type");


    }
    /**
     * Logical and of two Boolean values. Both operands were evaluated before this call, so nothing
     * is short-circuited. The plain null marker on either side gives false, even when the other
     * side is false as well.
     */
    private Boolean andValues(Object right, Object left) throws CABCalcException {

        Class rightClass = right.getClass(); //Right/Second hand side
        Class leftClass = left.getClass(); //Left/First hand side

        // handleNullClassBool recognises only the plain CABCalcNullValue marker, so date-time and
        // duration markers reach the type check and throw.
        Boolean nullResult = handleNullClassBool(rightClass, leftClass);

        if(nullResult != null)
            return nullResult;

        else if ((rightClass == Boolean.class && leftClass == Boolean.class))
            return (Boolean) left && (Boolean) right;
        else
            throw new CABCalcException("Unsupported data type");

    }

    /**
     * Computes left divided by right to SCALE places. Numeric pairs come back as
     * BigDecimal, e.g. BigInteger 1 / BigInteger 3 gives 0.333333333.
     */
    private Number divideValue(Object right, Object left) throws CABCalcException {
        // These zeros serve both as the test values for the zero shortcuts and as the values
        // returned by them.
        final BigDecimal zeroDecimal = BigDecimal.ZERO;
        final BigInteger zeroInteger = BigInteger.ZERO;

        Class rightClass = right.getClass(); //Right/Second hand side
        Class leftClass = left.getClass(); //Left/First hand side

        // Same marker rule as addValue: a date-time or duration marker gives noResult, and the
        // plain marker gives BigInteger zero.
        Number nullResult = handleNullClass(rightClass, leftClass);

        if(nullResult != null)
            return nullResult;

        else if (rightClass == BigInteger.class && leftClass == BigInteger.class)
        {
            // Two integers are divided as BigDecimal, so 7 / 2 gives 3.500000000 rather than
            // BigInteger 3; only the zero shortcut returns a BigInteger.
            BigInteger dividend = (BigInteger) left;
            // A zero left side or a zero divisor returns BigInteger zero without
            // dividing.
            if (dividend.equals(zeroInteger) || ((BigInteger) right).signum() == 0)
                return zeroInteger;
            else return (new BigDecimal(dividend))
                    .divide(new BigDecimal((BigInteger) right), SCALE, ROUND_MODE);
        }
        else if (rightClass == BigDecimal.class && leftClass == BigDecimal.class){
            BigDecimal dividend = (BigDecimal) left;
            // BigDecimal.equals also compares scale, so only a left side of exactly 0 with scale 0,
            // or a zero right side, takes this branch. A left value like 0.0 goes on to divide normally.
            if (dividend.equals(zeroDecimal) || ((BigDecimal) right).signum() == 0)
                return zeroDecimal;
            else return dividend.divide((BigDecimal) right, SCALE, ROUND_MODE);
        }
        else if (rightClass == BigDecimal.class && leftClass == BigInteger.class){
            // An integer left side is tested with equals on BigInteger, which has no scale, so any
            // integer zero takes the shortcut; the value returned is BigDecimal zero, not
            // BigInteger.
            BigInteger dividend = (BigInteger) left;
            if (dividend.equals(zeroInteger) || ((BigDecimal) right).signum() == 0)
                return zeroDecimal;
            else
                return (new BigDecimal(dividend).divide((BigDecimal) right, SCALE, ROUND_MODE));
        }
        else if (rightClass == BigInteger.class && leftClass == BigDecimal.class){
            // The decimal left side is tested with scale-sensitive equals, as in the two-decimal
            // branch, while the integer divisor is tested with signum.
            BigDecimal dividend = (BigDecimal) left;
            if (dividend.equals(zeroDecimal) || ((BigInteger) right).signum() == 0)
                return zeroDecimal;
            else
                return (dividend.divide(new BigDecimal((BigInteger) right), SCALE, ROUND_MODE));
        }
        else if (rightClass == BigInteger.class && leftClass == FormFieldDuration.class) {
            //If someone tries to divide by 0, return a zero duration
            BigInteger divisor = (BigInteger) right;
            // Here right is the divisor, since the duration is the left operand.
            if (divisor.equals(zeroInteger)) {
                return FormFieldDuration.zero();
            }
            // The integer divisor is narrowed with longValue before FormFieldDuration.divide
            // receives it.
            return ((FormFieldDuration) left).divide(((BigInteger) right).longValue());
        }
        else if ((rightClass == BigDecimal.class && leftClass == FormFieldDuration.class)) {
            //If someone tries to divide by 0, return a zero duration
            BigDecimal divisor = (BigDecimal) right;
            // signum ignores scale, so a zero divisor written as 0, 0.0 or 0.00 all match here.
            if (divisor.signum() == 0) {
                return FormFieldDuration.zero();
            }
            // The decimal divisor is passed as a double, so FormFieldDuration.divide sees it only
            // to double precision.
            return ((FormFieldDuration) left).divide(((BigDecimal) right).doubleValue());
        }  else
            throw new CABCalcException("Unsupported data type");




    }

    /**
     * Turns a number of hours into a duration through FormFieldDuration.fromHours, with false as
     * the second argument. Integer and decimal inputs are both converted to double first, so 2 and
     * 1.5 arrive as 2.0 and 1.5.
     */
    private Number durationFromHours(Object operand) throws CABCalcException {
        Class operandClass = operand.getClass();
        // With one operand, a date-time or duration marker gives noResult and the plain marker
        // gives BigInteger zero.
        Number nullResult = handleNullClass(operandClass);
        if (nullResult != null) return nullResult;
        else if (operandClass == BigInteger.class)
            return FormFieldDuration.fromHours(((BigInteger) operand).doubleValue(), false);
        else if (operandClass == BigDecimal.class)
            return FormFieldDuration.fromHours(((BigDecimal) operand).doubleValue(), false);
        else
            throw new CABCalcException("Unsupported data type");
    }

    /**
     * Wraps the double from toHours with BigDecimal.valueOf, which goes through the double's
     * shortest decimal text, so 1.5 hours becomes 1.5 rather than a long binary expansion.
     */
    private Number durationToHours(Object operand) throws CABCalcException {
        Class operandClass = operand.getClass();
        Number nullResult = handleNullClass(operandClass);
        // Unlike the other helpers, this one replaces any marker result with BigDecimal zero, so a
        // missing duration converts to 0 hours instead of noResult.
        if (nullResult != null) {
            return BigDecimal.ZERO;
        }
        else if (operandClass == FormFieldDuration.class)
            return BigDecimal.valueOf(((FormFieldDuration) operand).toHours());
        else
            throw new CABCalcException("Unsupported data type");
    }

    /**
     * Passes null as the second class; null equals no marker class, so the single operand alone
     * decides the result.
     */
    private Number handleNullClass(Class operandClass){
        return handleNullClass(operandClass,null);
    }
    /**
     * Same single-operand form for the Boolean check, with null standing for the absent second
     * class.
     */
    private Boolean handleNullClassBool(Class operandClass){
        return handleNullClassBool(operandClass,null);
    }

    /**
     * Compares left with right. Numbers are compared as long or double, so
     * BigDecimal 1.0 and 1.00 count as equal here even though BigDecimal.equals would not. A
     * string left side is parsed with Integer.parseInt and compared with intValue. A plain null
     * marker makes the result false.
     */
    private Boolean isEqual(Object right, Object left) throws CABCalcException {
        Class rightClass = right.getClass(); //Right/Second hand side
        Class leftClass = left.getClass(); //Left/First hand side

        //Handle nulls
        Boolean nullResult = handleNullClassBool(rightClass, leftClass);


        // A date-time or duration marker is not caught here; it matches no branch below and
        // reaches the final exception.
        if (nullResult != null)
            return nullResult;
        else if (rightClass == BigInteger.class && leftClass == BigInteger.class)
            return ((BigInteger) left).longValue() == ((BigInteger) right).longValue();
        else if (rightClass == BigDecimal.class && leftClass == BigDecimal.class)
            return ((BigDecimal) left).doubleValue() == ((BigDecimal) right).doubleValue();
        else if (rightClass == BigDecimal.class && leftClass == BigInteger.class)
            return ((BigInteger) left).longValue() == ((BigDecimal) right).doubleValue();
        else if (rightClass == BigInteger.class && leftClass == BigDecimal.class)
            return ((BigDecimal) left).doubleValue() == ((BigInteger) right).longValue();
        else if (leftClass == String.class && rightClass == BigInteger.class) {
            // A text that is not a whole number is not equal to any integer.
            try {
                // Both sides are reduced to int. For example, text "42" against BigInteger 42 is
                // true, and text "4.2" is false through the catch.
                return Integer.parseInt(left.toString()) == ((BigInteger) right).intValue();
            } catch (NumberFormatException e) {
                return false;
            }
        }
        else if (leftClass == ArrayList.class && rightClass == String[].class) {
            // With a string array on the right, the result is true only when every array entry
            // equals some string in the list, so the array must be a subset of the list. Order and
            // repeats in the list do not matter. For example, list [a, b, c] with array [c, a] is
            // true, and with [a, d] it is false.
            String[] rightArray = ((String[]) right);
            ArrayList leftList = ((ArrayList) left);
            // An empty list is never equal, not even to an empty array. A non-empty list with an
            // empty array returns true, because the loop body never runs.
            if (leftList.size() == 0) return false;
            for (int i = 0; i < rightArray.length; i++){
                boolean foundMatch = false;
                for (Object leftElement : leftList){
                    // A non-string element met before a match ends the whole comparison as false,
                    // even if a later element would have matched.
                    if (leftElement.getClass() != String.class)
                        return false;
                    if (leftElement.equals(rightArray[i])){
                        foundMatch= true;
                        break;
                    }
                }
                // One array entry with no match in the list is enough to make the result false.
                if (!foundMatch)
                    return false;
            }
            return true;
        } else if (leftClass == ArrayList.class && rightClass == BigInteger.class)
        {
            // With an integer on the right, the result is true if any string element parses to
            // that integer by value; for example, list ["x", "007"] equals 7, since "007" parses
            // to 7. Here, unlike the array case, non-string elements are skipped rather than
            // ending the comparison.
            BigInteger rightInteger = ((BigInteger) right);
            ArrayList leftList = ((ArrayList) left);
            if (leftList.size() == 0) return false;
            for (Object leftElement : leftList){
                if (leftElement.getClass() != String.class)
                    continue;
                // A string that is not an integer matches no integer.
                try {
                    if (new BigInteger(leftElement.toString()).compareTo(rightInteger) == 0)
                        return true;
                } catch (NumberFormatException e) {
                    continue;
                }
            }
            // A list holding no match gives false, which includes a list of only non-strings or
            // only unparsable strings.
            return false;
        }
        else
            throw new CABCalcException("Unsupported data type");
    }

    /**
     * True when left is greater than right. This uses the same long and double
     * conversions and the same null-marker rule as isEqual.
     */
    private Boolean isGreaterThan(Object right, Object left) throws CABCalcException {

        // In the mixed branches the long is widened to double; for example, left BigInteger 3
        // against right BigDecimal 2.5 compares 3.0 > 2.5 and gives true.
        Class rightClass = right.getClass(); //Right/Second hand side
        Class leftClass = left.getClass(); //Left/First hand side

        //Handle nulls
        Boolean nullResult = handleNullClassBool(rightClass, leftClass);

        if (nullResult != null)
             return nullResult;

        else if (rightClass == BigInteger.class && leftClass == BigInteger.class)
            return ((BigInteger) left).longValue() > ((BigInteger) right).longValue();
        else if (rightClass == BigDecimal.class && leftClass == BigDecimal.class)
            return ((BigDecimal) left).doubleValue() > ((BigDecimal) right).doubleValue();
        else if (rightClass == BigDecimal.class && leftClass == BigInteger.class)
            return ((BigInteger) left).longValue() > ((BigDecimal) right).doubleValue();
        else if (rightClass == BigInteger.class && leftClass == BigDecimal.class)
            return ((BigDecimal) left).doubleValue() > ((BigInteger) right).longValue();
        else
            throw new CABCalcException("Unsupported data type");
    }

    /**
     * True when left is at least right. Conversions and the null rule match
     * isEqual.
     */
    private Boolean isGreaterThanOrEqual(Object right, Object left) throws CABCalcException
    {
        Class rightClass = right.getClass(); //Right/Second hand side
        Class leftClass = left.getClass(); //Left/First hand side

        //Handle nulls
        Boolean nullResult = handleNullClassBool(rightClass, leftClass);
        // Only the four numeric pairings reach a comparison; strings, lists, durations and
        // date-times all throw.
        if  (nullResult != null)
            return nullResult;
                else if (rightClass == BigInteger.class && leftClass == BigInteger.class)
            return ((BigInteger) left).longValue() >= ((BigInteger) right).longValue();
        else if(rightClass == BigDecimal.class && leftClass == BigDecimal.class)
            return ((BigDecimal) left).doubleValue() >= ((BigDecimal) right).doubleValue();
        else if(rightClass == BigDecimal.class && leftClass == BigInteger.class)
            return ((BigInteger) left).longValue() >= ((BigDecimal) right).doubleValue();
        else if(rightClass == BigInteger.class && leftClass == BigDecimal.class)
            return ((BigDecimal) left).doubleValue() >= ((BigInteger) right).longValue();
        else
            throw new CABCalcException("Unsupported data type");
    }

    /**
     * True when left is below right. Conversions and the null rule match isEqual.
     */
    private Boolean isLessThan(Object right, Object left) throws CABCalcException {
        // Example: left BigInteger 2 and right BigDecimal 2.0 compare 2.0 < 2.0, which is false.
        Class rightClass = right.getClass(); //Right/Second hand side
        Class leftClass = left.getClass(); //Left/First hand side

        //Handle nulls
        Boolean nullResult = handleNullClassBool(rightClass, leftClass);
        if (nullResult != null)
            return nullResult;
                else if (rightClass == BigInteger.class && leftClass == BigInteger.class)
            return ((BigInteger) left).longValue() < ((BigInteger) right).longValue();
        else if (rightClass == BigDecimal.class && leftClass == BigDecimal.class)
            return ((BigDecimal) left).doubleValue() < ((BigDecimal) right).doubleValue();
        else if (rightClass == BigDecimal.class && leftClass == BigInteger.class)
            return ((BigInteger) left).longValue() < ((BigDecimal) right).doubleValue();
        else if (rightClass == BigInteger.class && leftClass == BigDecimal.class)
            return ((BigDecimal) left).doubleValue() <((BigInteger) right).longValue();
        else
            throw new CABCalcException("Unsupported data type");
    }

    /**
     * True when left is at most right. Conversions and the null rule match
     * isEqual.
     */
    private Boolean isLessThanOrEqualTo(Object right, Object left) throws CABCalcException {
        // Example: left BigInteger 2 and right BigDecimal 2.0 give true here, because the values
        // meet as 2.0 and 2.0.
        Class rightClass = right.getClass(); //Right/Second hand side
        Class leftClass = left.getClass(); //Left/First hand side

        //Handle nulls
        Boolean nullResult = handleNullClassBool(rightClass, leftClass);

        if (nullResult != null)
            return nullResult;

        else if (rightClass == BigInteger.class && leftClass == BigInteger.class)
            return ((BigInteger) left).longValue() <= ((BigInteger) right).longValue();
        else if (rightClass == BigDecimal.class && leftClass == BigDecimal.class)
            return ((BigDecimal) left).doubleValue() <= ((BigDecimal) right).doubleValue();
        else if (rightClass == BigDecimal.class && leftClass == BigInteger.class)
            return ((BigInteger) left).longValue() <= ((BigDecimal) right).doubleValue();
        else if (rightClass == BigInteger.class && leftClass == BigDecimal.class)
            return ((BigDecimal) left).doubleValue() <= ((BigInteger) right).longValue();
        else
            throw new CABCalcException("Unsupported data type");
    }

    /**
     * Negates the numeric comparisons of isEqual, but has no string or list branches, so those
     * operand pairs throw here. The plain null marker gives false here too, so a missing value is
     * neither equal nor not equal to anything.
     */
    private Boolean isNotEqual(Object right, Object left) throws CABCalcException {
        Class rightClass = right.getClass(); //Right/Second hand side
        Class leftClass = left.getClass(); //Left/First hand side

        //Handle nulls
        Boolean nullResult = handleNullClassBool(rightClass, leftClass);
        if (nullResult != null)
            return nullResult;

        else if (rightClass == BigInteger.class && leftClass == BigInteger.class)
            return !(((BigInteger) left).longValue() == ((BigInteger) right).longValue());
        else if (rightClass == BigDecimal.class && leftClass == BigDecimal.class)
            return !(((BigDecimal) left).doubleValue() == ((BigDecimal) right).doubleValue());
        else if (rightClass == BigDecimal.class && leftClass == BigInteger.class)
            return !(((BigInteger) left).longValue() == ((BigDecimal) right).doubleValue());
        else if (rightClass == BigInteger.class && leftClass == BigDecimal.class)
            return !(((BigDecimal) left).doubleValue() == ((BigInteger) right).longValue());
        else

            throw new CABCalcException("Unsupported data type");
    }

    /**
     * duration is the first function argument and must be a duration. minutes is the second argument,
     * an integer passed through intValue.
     */
    private Number mRound(Object duration, Object minutes) throws CABCalcException
    {

        Class durationClass = duration.getClass();
        Class minutesClass = minutes.getClass();

        // Both classes go through the two-operand marker check, so a duration marker in either
        // argument gives noResult and a plain marker gives BigInteger zero.
        Number nullResult = handleNullClass(durationClass, minutesClass);

        if(nullResult != null) return nullResult;
        else if (durationClass == FormFieldDuration.class && minutesClass == BigInteger.class)
            return ((FormFieldDuration) duration).mRound(((BigInteger) minutes).intValue());
        else throw new CABCalcException("Unsupported data type");
    }

    /**
     * Numbers combine as in addValue: integer times integer stays BigInteger, and a decimal on
     * either side gives BigDecimal, e.g. 2 * 1.5 = 3.0. A duration can be multiplied by a number
     * with the duration on either side. Two durations throw.
     */
    private Number multiplyValue(Object right, Object left) throws CABCalcException {

        Class rightClass = right.getClass();
        Class leftClass = left.getClass();

        Number nullResult = handleNullClass(rightClass, leftClass);

            if (nullResult != null)
                return nullResult;
            else if (rightClass == BigInteger.class && leftClass == BigInteger.class)
                return ((BigInteger) left).multiply((BigInteger) right);
            else if (rightClass == BigDecimal.class && leftClass == BigDecimal.class)
            {
                // BigDecimal.multiply adds the two scales, so 1.50 * 2.0 gives 3.000; a result
                // returned from evaluateCompiledExpression is rescaled there anyway.
                return ((BigDecimal) left).multiply((BigDecimal) right);
            }
            else if (rightClass == BigDecimal.class && leftClass == BigInteger.class)
                return (new BigDecimal((BigInteger) left).multiply((BigDecimal) right));
            else if (rightClass == BigInteger.class && leftClass == BigDecimal.class)
                return (((BigDecimal) left).multiply(new BigDecimal((BigInteger) right)));
            //Handle Interval multiplication
            else if (rightClass == FormFieldDuration.class && leftClass == BigInteger.class)
                return ((FormFieldDuration) right).multiply(((BigInteger) left).longValue());
            else if (rightClass == FormFieldDuration.class && leftClass == BigDecimal.class)
                return ((FormFieldDuration) right).multiply(((BigDecimal) left).doubleValue());
            else if (leftClass == FormFieldDuration.class && rightClass == BigInteger.class)
                return ((FormFieldDuration) left).multiply(((BigInteger) right).longValue());
            else if (leftClass == FormFieldDuration.class && rightClass == BigDecimal.class)
                return ((FormFieldDuration) left).multiply(((BigDecimal) right).doubleValue());
            else
                throw new CABCalcException("Unsupported data type");
    }

    /**
     * Negates numbers only. A duration operand throws, while markers still give their defaults, so
     * negating a duration marker gives noResult instead of an error.
     */
    private Number negateValue(Object operand) throws CABCalcException {

            Class operandClass = operand.getClass();

        Number nullResult = handleNullClass(operandClass);

        if (nullResult != null)
            return nullResult;
        else if (operandClass == BigInteger.class)
            return ((BigInteger) operand).negate();

            else if (operandClass == BigDecimal.class)
                return ((BigDecimal) operand).negate();
            else
                throw new CABCalcException("Unsupported data type");

    }
    /**
     * The plain null marker gives false, so not applied to a missing value is false rather than
     * true.
     */
    private Boolean notValue(Object operand) throws CABCalcException {

        Class operandClass = operand.getClass();

        Boolean nullResult = handleNullClassBool(operandClass);

        if (nullResult != null)
            return nullResult;
        else if(operandClass == Boolean.class)

            return !((Boolean)operand);
        else
            throw new CABCalcException("Unsupported data type");
    }

    /**
     * Same checks as andValues. The plain null marker on either side gives false even when the
     * other side is true.
     */
    private Boolean orValues(Object right, Object left) throws CABCalcException {

        Class rightClass = right.getClass(); //Right/Second hand side
        Class leftClass = left.getClass(); //Left/First hand side

        Boolean nullResult = handleNullClassBool(rightClass, leftClass);

        if(nullResult != null)
            return nullResult;

        else if (rightClass == Boolean.class && leftClass == Boolean.class)
            return (Boolean) left || (Boolean) right;
        else
            throw new CABCalcException("Unsupported data type");

    }

    /**
     * Computes left minus right. Two date-times give a duration of their
     * millisecond difference, e.g. 10:00 minus 09:30 is 1,800,000 ms.
     */
    private Number subtractValue(Object right, Object left) throws CABCalcException {

        // A date-time paired with anything but a date-time throws, as does a number paired with a
        // duration. A date-time marker on either side gives noResult, so a difference involving a
        // missing date gives no result rather than zero.
        Class rightClass = right.getClass(); //Right/Second hand side
        Class leftClass = left.getClass(); //Left/First hand side

        //Handle nulls
        Number nullResult = handleNullClass(rightClass, leftClass);

        // Same marker rule as addValue, so the marker defaults win over the type branches below.
        if (nullResult != null)
            return nullResult;

        //Handle Integer/Decimal subtraction
        else if (rightClass == BigInteger.class && leftClass == BigInteger.class)
            return ((BigInteger) left).subtract((BigInteger) right);
        else if (rightClass == BigDecimal.class && leftClass == BigDecimal.class)
            return ((BigDecimal) left).subtract((BigDecimal) right);
        else if (rightClass == BigDecimal.class && leftClass == BigInteger.class)
            return (new BigDecimal((BigInteger) left)).subtract((BigDecimal) right);
        else if (rightClass == BigInteger.class && leftClass == BigDecimal.class)
            return ((BigDecimal) left).subtract(new BigDecimal((BigInteger) right));
        //Handle Interval subtraction
        else if (rightClass == FormFieldDuration.class && leftClass == FormFieldDuration.class)
            return (((FormFieldDuration) left)).subtract(((FormFieldDuration) right));
        else if (rightClass == CustomDateTime.class && leftClass == CustomDateTime.class)
            return FormFieldDuration.fromMillis(((CustomDateTime) left).getMillis() - ((CustomDateTime) right).getMillis(), false);
        else
            throw new CABCalcException("Unsupported data type");
    }
    /**
     * Expects tokens in postfix order, so each operator finds its operands already on the stack.
     * For example, 2 3 + 4 * pushes 2 and 3, replaces them with 5, pushes 4, and leaves 20.
     * evaluateMaxValues is only passed on to the listener calls.
     */
    public Object evaluateCompiledExpression(List<CABCalcToken> rpnEquation, FieldValuesListener fieldValuesListener, boolean evaluateMaxValues) throws CABCalcException {
        Stack<Object> evaluationStack = new Stack<Object>();

        // The type checks form a chain with no final else, so a token matching none of them is
        // skipped without effect.
        for (CABCalcToken compiledToken : rpnEquation)
        {
            if (compiledToken.getTokenType() == CABCalcTokenType.Integer) {
                // The token text is parsed into a BigInteger of any size. Text that is not a whole
                // number makes the constructor throw NumberFormatException.
                evaluationStack.push(new BigInteger(compiledToken.getTokenValue()));
            }
            else if (compiledToken.getTokenType() == CABCalcTokenType.Decimal) {
                // BigDecimal keeps the written scale, so 2.50 is pushed with scale 2.
                evaluationStack.push(new BigDecimal(compiledToken.getTokenValue()));
            }
            else if (compiledToken.getTokenType() == CABCalcTokenType.Array) {
                evaluationStack.push(compiledToken.getTokenArrayValue());
            }
            else if (compiledToken.getTokenType() == CABCalcTokenType.FieldPath) {
                // Pushes the listener's value for this path, or throws if there is none.
                getFieldValue(compiledToken, evaluationStack, fieldValuesListener, evaluateMaxValues);
            }
            else if (compiledToken.getTokenType() == CABCalcTokenType.AggregateFieldPath){
               // The path is pushed as plain text. A later aggregate token pops it as its lookup
               // key, so this token must come before its aggregate in the postfix list.
               evaluationStack.push(compiledToken.getTokenValue().toString());
            }
            else if (compiledToken.isOperator() || compiledToken.getTokenType() == CABCalcTokenType.Function){
                // Function tokens share this dispatch; execOperation tells them apart by name.
                execOperation(compiledToken, evaluationStack);
            }
            else if (compiledToken.isAggregate()) {
                // Replaces the path text pushed earlier with the value of the aggregate.
                getAggregateValue(compiledToken, evaluationStack, fieldValuesListener, evaluateMaxValues);
            }

        }
        Object result;



        // Only the top value is returned, and anything left beneath it is dropped. An empty stack
        // makes pop throw EmptyStackException.
        result = evaluationStack.pop();
        if (result instanceof BigDecimal)
        {
            // equals compares scale, so only a zero with scale 0, such as the one from the zero
            // shortcuts in divideValue, becomes 0.0. A zero like 0.00 takes the else branch and
            // becomes 0.000000000.
            if (((BigDecimal) result).equals(BigDecimal.ZERO))
            {
                result = ((BigDecimal) result).setScale(1);

            }
            else {
                // Every other BigDecimal is fixed to nine places, e.g. 3.5 becomes 3.500000000 and
                // 1.2345678905 becomes 1.234567891.
                result = ((BigDecimal) result).setScale(SCALE, ROUND_MODE);
            }
        }
        else if (result instanceof  CABCalcNullValueDuration) {
            // A duration marker left at the top becomes noResult. BigInteger, Boolean and other
            // values are returned unchanged.
            result = FormFieldDuration.noResult();
        }
        return result;


    }



    /**
     * Binary operators pop twice inside one call. Java evaluates arguments left to right, so the parameter
     * right gets the top value and left the one beneath it.
     */
    public void execOperation(CABCalcToken compiledToken, Stack<Object> evaluationStack) throws CABCalcException {
        Object result;
        // Unary minus pops one value, and each binary operator below pops two.
        if (compiledToken.getTokenType() == CABCalcTokenType.UnaryMinus) {
            result = negateValue(evaluationStack.pop());
        } else if (compiledToken.getTokenType() == CABCalcTokenType.Plus) {
            result = addValue(evaluationStack.pop(), evaluationStack.pop());
        } else if (compiledToken.getTokenType() == CABCalcTokenType.Minus) {
            // Example of the pop order: postfix 10 4 - pops 4 into right and 10 into left, so
            // subtractValue gives 6.
            result = subtractValue(evaluationStack.pop(), evaluationStack.pop());
        } else if (compiledToken.getTokenType() == CABCalcTokenType.Mult) {
            result = multiplyValue(evaluationStack.pop(), evaluationStack.pop());
        } else if (compiledToken.getTokenType() == CABCalcTokenType.Div) {
            // Example: postfix 1 2 / gives 0.500000000, because right is 2 and left is 1.
            result = divideValue(evaluationStack.pop(), evaluationStack.pop());
        }
        else if (compiledToken.getTokenType() == CABCalcTokenType.LessThan){
            result =  isLessThan(evaluationStack.pop(), evaluationStack.pop());
        } else if (compiledToken.getTokenType() == CABCalcTokenType.LessThanOrEqual) {
            result = isLessThanOrEqualTo(evaluationStack.pop(), evaluationStack.pop());
        } else if (compiledToken.getTokenType() == CABCalcTokenType.GreaterThan){
            result = isGreaterThan(evaluationStack.pop(), evaluationStack.pop());
        } else if (compiledToken.getTokenType() == CABCalcTokenType.GreaterThanOrEqual) {
            result = isGreaterThanOrEqual(evaluationStack.pop(), evaluationStack.pop());
        } else if (compiledToken.getTokenType() == CABCalcTokenType.Equals){
            result = isEqual(evaluationStack.pop(), evaluationStack.pop());
        } else if (compiledToken.getTokenType() == CABCalcTokenType.NotEquals){
            result = isNotEqual(evaluationStack.pop(), evaluationStack.pop());
        } else if (compiledToken.getTokenType() == CABCalcTokenType.Or){
            result = orValues(evaluationStack.pop(), evaluationStack.pop());
        } else if (compiledToken.getTokenType() == CABCalcTokenType.And){
            result = andValues(evaluationStack.pop(), evaluationStack.pop());

        } else if (compiledToken.getTokenType() == CABCalcTokenType.Function)
        {
            // Function names are matched exactly with equals, so the spelling and case must match
            // the strings below.
            if (compiledToken.getTokenValue().equals("not"))
            {
                result = notValue(evaluationStack.pop());

            }
            else if (compiledToken.getTokenValue().equals("datediff")){
                // Functions pop their last argument first and pass it second, so right is the
                // first argument. As a result, datediff(a, b) computes b minus a.
                Object secondOp = evaluationStack.pop();
                result = subtractValue(evaluationStack.pop(), secondOp);
            }
            else if (compiledToken.getTokenValue().equals("durationtohours"))
            {
                // A one-argument function pops only its own operand.
                result = durationToHours(evaluationStack.pop());
            }
            else if (compiledToken.getTokenValue().equals("durationfromhours"))
            {
                // Like durationtohours, this pops a single operand.
                result = durationFromHours(evaluationStack.pop());
            }
            else if (compiledToken.getTokenValue().equals("round"))
            {
                // Same order as datediff: the duration (first argument) becomes mRound's duration and
                // the integer (second argument) becomes its minutes.
                Object secondOp = evaluationStack.pop();
                result = mRound(evaluationStack.pop(), secondOp);
            }
            else
            {
                // An unknown function name pops nothing and leaves result null, so its arguments
                // stay on the stack untouched.
                result = null;
            }
        }
        else
        {
            // An operator type not handled above is treated the same way: nothing is popped or
            // pushed.
            result = null;
        }

        // A null result pushes nothing, so the stack keeps only what was left after any operands
        // were popped.
        if (result != null)
        {
            evaluationStack.push(result);
        }



    }



    /**
     * Pops the key that the matching AggregateFieldPath token pushed, asks the listener for this
     * aggregate type's value under that key, and pushes the value in place of the key.
     */
    public void getAggregateValue(CABCalcToken compiledToken, Stack<Object> evaluationStack, FieldValuesListener fieldValuesListener, boolean evaluateToMaxValue) throws CABCalcMissingAggregateFunctionValueException {
        String guid = evaluationStack.pop().toString();
        Object aggregateValue = fieldValuesListener.getAggregateValue(compiledToken.getTokenType(), guid, evaluateToMaxValue);
        // A null from the listener throws with the aggregate type and key, so null never reaches
        // the stack.
        if (aggregateValue == null) {
            throw new CABCalcMissingAggregateFunctionValueException(compiledToken.getTokenType(), guid);
        }

        evaluationStack.push(aggregateValue);
    }


    /**
     * The token text is the lookup address. The listener's value is pushed as it is, so its
     * runtime class decides which branch each helper takes.
     */
    public void getFieldValue(CABCalcToken compiledToken, Stack<Object> evaluationStack, FieldValuesListener
            fieldValuesListener, boolean evaluateMaxValues) throws CABCalcMissingValueException  {
        String fieldAddress = compiledToken.getTokenValue().toString();
        Object fieldValue = fieldValuesListener.getFieldValue(fieldAddress, evaluateMaxValues);
        // A missing value throws with the address rather than pushing null, which would fail at
        // getClass in the helpers.
        if (fieldValue == null)
            throw new CABCalcMissingValueException(fieldAddress);

        evaluationStack.push(fieldValue);
    }

    /**
     * Date-time and duration markers are tested before the plain marker, so a duration marker
     * paired with a plain marker gives noResult rather than zero. A null return means that neither
     * class is a marker, and the callers then go on to their type branches.
     */
    private Number handleNullClass(Class rightClass, Class leftClass)
    {
        Number nullResult;
        if (rightClass == CABCalcNullValueDateTime.class ||
                leftClass == CABCalcNullValueDateTime.class ||
                rightClass == CABCalcNullValueDuration.class ||
                leftClass == CABCalcNullValueDuration.class)
            nullResult =  FormFieldDuration.noResult();
        else if (rightClass == CABCalcNullValue.class ||
                leftClass == CABCalcNullValue.class)
            nullResult =  BigInteger.ZERO;
        else
            nullResult = null;

        return nullResult;
    }
    /**
     * Only the plain marker is recognised here. A null return tells the caller that no marker was
     * found and the normal comparison should go ahead.
     */
    private Boolean handleNullClassBool(Class rightClass, Class leftClass)
    {
        Boolean nullResult;
        if (rightClass == CABCalcNullValue.class ||
                leftClass == CABCalcNullValue.class)
            nullResult =  false; //In null case default to false
        else
            nullResult = null;

        return nullResult;
    }


}
