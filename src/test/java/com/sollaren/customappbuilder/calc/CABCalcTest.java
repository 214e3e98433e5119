package com.sollaren.customappbuilder.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sollaren.customappbuilder.models.CustomDateTimeFormatter;
import com.sollaren.customappbuilder.models.FormFieldDuration;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The form calculation engine as Form drives it: buildCalculations parses each formula or
 * condition once with CABCalcParser, calculateField evaluates the tokens with nullIfEmpty false
 * and evaluateCondition with true, the form answering field paths through FieldValuesListener.
 */
public class CABCalcTest {
    private final CABCalcParser parser = new CABCalcParser();
    private final CABCalc calc = new CABCalc();
    /** Values by field path, in the types Form.getFieldValue hands over. */
    private final Map<String, Object> fields = new HashMap<>();
    /** Section aggregates by token type name + path, as Form.getAggregateValue returns them. */
    private final Map<String, Object> aggregates = new HashMap<>();

    private final FieldValuesListener form = new FieldValuesListener() {
        @Override
        public Object getAggregateValue(CABCalcTokenType operator, String fieldPath, boolean returnId) {
            return aggregates.get(operator.name() + fieldPath);
        }

        @Override
        public Object getFieldValue(String fieldPath, boolean returnId) {
            return fields.get(fieldPath);
        }
    };

    private Object calculate(String formula) throws Exception {
        return calc.evaluateCompiledExpression(parser.parseInfixExpression(formula), form, false);
    }

    private boolean condition(String condition) throws Exception {
        return (Boolean) calc.evaluateCompiledExpression(parser.parseInfixExpression(condition), form, true);
    }

    @Test
    public void arithmeticFollowsPrecedenceAndKeepsIntegersExact() throws Exception {
        assertEquals(BigInteger.valueOf(7), calculate("1 + 2 * 3"));
        assertEquals(BigInteger.valueOf(9), calculate("(1 + 2) * 3"));
        assertEquals(BigInteger.valueOf(3), calculate("10 - 4 - 3"));
        assertEquals(BigInteger.valueOf(-6), calculate("-2 * 3"));
        assertEquals(new BigDecimal("0.333333333"), calculate("1 / 3"));
        assertEquals(new BigDecimal("3.500000000"), calculate("2.5 + 1"));
        // Dividing by zero gives zero, whatever the operands' types.
        fields.put("[P:1;F:7]", BigInteger.ZERO);
        assertEquals(BigInteger.ZERO, calculate("10 / [P:1;F:7]"));
        assertEquals(0, ((BigDecimal) calculate("2.5 / 0.0")).signum());
        assertEquals("0:00", ((FormFieldDuration) calculate("durationfromhours(1.5) / 0.00")).toFormattedStr());
    }

    @Test
    public void fieldPathsAndConditionsUseTheFormValues() throws Exception {
        fields.put("[P:1;F:1]", BigInteger.valueOf(4));
        fields.put("[P:1;F:2]", new BigDecimal("2.5"));
        fields.put("[P:1;F:3]", FieldValuesListener.NullValue);

        assertEquals(new BigDecimal("10.000000000"), calculate("[P:1;F:1] * [P:1;F:2]"));
        assertTrue(condition("[P:1;F:1] gt 3 and [P:1;F:2] le 2.5"));
        assertFalse(condition("[P:1;F:1] GT 3 AND not([P:1;F:2] eq 2.5)"));
        assertTrue(condition("[P:1;F:1] lt 3 or [P:1;F:1] ne 5"));
        try {
            condition("[P:1;F:1] gt 3 or [P:1;F:2]");
            fail("or with a number must fail the condition");
        } catch (CABCalcException expected) {
            assertEquals("Unsupported data type", expected.getMessage());
        }
        // An empty field is neither equal nor unequal to anything, and counts as 0 in arithmetic.
        assertFalse(condition("[P:1;F:3] eq 0"));
        assertFalse(condition("[P:1;F:3] ne 0"));
        assertEquals(BigInteger.ZERO, calculate("[P:1;F:3] + 2"));
        // A text or choice that is not a whole number is not equal to an integer.
        fields.put("[P:1;F:8]", "abc");
        fields.put("[P:1;F:9]", new ArrayList<>(Arrays.asList("abc", "5")));
        assertFalse(condition("[P:1;F:8] eq 5"));
        assertTrue(condition("[P:1;F:9] eq 5"));

        try {
            calculate("[P:9;F:9] + 1");
            fail("a field the form does not know must fail the calculation");
        } catch (CABCalcMissingValueException expected) {
            assertTrue(expected.getMessage().contains("[P:9;F:9]"));
        }
    }

    @Test
    public void aggregatesAskTheFormForSectionValues() throws Exception {
        aggregates.put("Sum[P:2;F:1;SF:3]", BigInteger.valueOf(30));
        aggregates.put("Count[P:2;F:1;SF:3]", BigInteger.valueOf(4));

        assertEquals(new BigDecimal("7.500000000"), calculate("SUM([P:2;F:1;SF:3]) / count([P:2;F:1;SF:3])"));
        assertEquals(BigInteger.valueOf(31), calculate("1 + sum([P:2;F:1;SF:3])"));

        try {
            calculate("max([P:2;F:1;SF:3])");
            fail("an aggregate the form cannot compute must fail the calculation");
        } catch (CABCalcMissingAggregateFunctionValueException expected) {
            assertTrue(expected.getMessage().contains("Max"));
        }
    }

    @Test
    public void dateDifferencesGiveDurations() throws Exception {
        CustomDateTimeFormatter stored = CustomDateTimeFormatter.getIsoNoMsDateOptionalLocalDateTimeFormatter();
        fields.put("[P:1;F:4]", stored.parseDateTime("2024-05-01T08:07:00"));
        fields.put("[P:1;F:5]", stored.parseDateTime("2024-05-01T17:45:00"));
        fields.put("[P:1;F:6]", FieldValuesListener.NullValueDateTime);

        FormFieldDuration worked = (FormFieldDuration) calculate("datediff([P:1;F:4], [P:1;F:5])");
        assertEquals("9:38", worked.toFormattedStr());
        assertEquals(worked, calculate("[P:1;F:5] - [P:1;F:4]"));
        assertEquals("9:45", ((FormFieldDuration) calculate("round(datediff([P:1;F:4], [P:1;F:5]), 15)")).toFormattedStr());
        // Each argument is whole before the function: the minutes may be an expression or a field.
        fields.put("[P:1;F:7]", BigInteger.valueOf(15));
        assertEquals("9:45", ((FormFieldDuration) calculate("round([P:1;F:5] - [P:1;F:4], 10 + 5)")).toFormattedStr());
        assertEquals("9:45", ((FormFieldDuration) calculate("round([P:1;F:5] - [P:1;F:4], [P:1;F:7])")).toFormattedStr());
        assertEquals("-0:22", ((FormFieldDuration) calculate("datediff([P:1;F:4], [P:1;F:5]) - durationfromhours(10)")).toFormattedStr());
        assertEquals("3:00", ((FormFieldDuration) calculate("durationfromhours(1.5) * 2")).toFormattedStr());
        assertEquals(new BigDecimal("4.816666667"), calculate("durationtohours(datediff([P:1;F:4], [P:1;F:5]) / 2)"));
        // An empty date gives "no result", which Form stores as an empty value.
        assertTrue(((FormFieldDuration) calculate("datediff([P:1;F:6], [P:1;F:5])")).getNoResult());
    }

    @Test
    public void malformedFormulasAreRejectedWhenParsed() {
        String[] malformed = {"[P:1;F:1] + 2)", "([P:1;F:1] + 2", "SUM([P:2;F:1", "[P:1;F:1] + \"abc", "1 + $", "1.2.3 + 1"};
        for (String formula : malformed) {
            try {
                parser.parseInfixExpression(formula);
                fail("parsed: " + formula);
            } catch (CABCalcParseException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("at position"));
            }
        }
    }
}
