/*
 * Holds one token produced by CABCalcParser: its type, its text, and the precedence and
 * associativity that the shunting-yard loop compares. Array tokens carry their comma-split
 * elements in tokenArrayValue instead of text. The is* predicates group token types into the
 * classes the parser dispatches on. Tokens are Serializable.
 */
package com.sollaren.customappbuilder.calc;

import java.io.Serializable;

public class CABCalcToken implements Serializable {
    private static final long serialVersionUID = 1;
    private CABCalcAssociativity associativity;
    /**
     * Stored as a short; the parser uses values 0 to 8, and 0 means parens or types that never set
     * a precedence.
     */
    private short precedence;
    private CABCalcTokenType tokenType;
    private String tokenValue;
    /**
     * Set only for Array tokens, whose tokenValue stays null.
     */
    private String[] tokenArrayValue;

    public CABCalcToken() {
    }

    public CABCalcAssociativity getAssociativity() {
        return associativity;
    }

    public short getPrecedence() {
        return precedence;
    }

    public String[] getTokenArrayValue() { return tokenArrayValue; }

    public CABCalcTokenType getTokenType() {
        return tokenType;
    }

    public String getTokenValue() {
        return tokenValue;
    }

    /**
     * True for the five aggregate types Sum, Min, Max, Avg and Count, which the parser stacks like
     * functions.
     */
    public boolean isAggregate() {
        return tokenType == CABCalcTokenType.Sum || tokenType == CABCalcTokenType.Min ||
               tokenType == CABCalcTokenType.Max || tokenType == CABCalcTokenType.Avg ||
               tokenType == CABCalcTokenType.Count;
    }

    public boolean isComma() {
        return tokenType == CABCalcTokenType.Comma;
    }

    public boolean isFunction() {
        return tokenType == CABCalcTokenType.Function;
    }

    public boolean isInteger() { return tokenType == CABCalcTokenType.Integer; }

    public boolean isLeftParen() {
        return tokenType == CABCalcTokenType.LeftParen;
    }

    /**
     * Numbers, field paths of both kinds and arrays go directly to the postfix output.
     */
    public boolean isOperand() {
        return tokenType == CABCalcTokenType.Integer ||
               tokenType == CABCalcTokenType.Decimal ||
               tokenType == CABCalcTokenType.FieldPath ||
               tokenType == CABCalcTokenType.AggregateFieldPath ||
               tokenType == CABCalcTokenType.Array;
    }

    /**
     * Arithmetic, unary minus, logical and comparison types; parens and commas are handled by
     * their own checks in the parser.
     */
    public boolean isOperator() {
        return tokenType == CABCalcTokenType.Plus ||
               tokenType == CABCalcTokenType.Minus ||
               tokenType == CABCalcTokenType.UnaryMinus ||
               tokenType == CABCalcTokenType.Mult ||
               tokenType == CABCalcTokenType.Div ||
               tokenType == CABCalcTokenType.Mod ||
               tokenType == CABCalcTokenType.And ||
               tokenType == CABCalcTokenType.Or ||
               tokenType == CABCalcTokenType.Equals ||
               tokenType == CABCalcTokenType.NotEquals ||
               tokenType == CABCalcTokenType.GreaterThan ||
               tokenType == CABCalcTokenType.GreaterThanOrEqual ||
               tokenType == CABCalcTokenType.LessThan ||
               tokenType == CABCalcTokenType.LessThanOrEqual;
    }

    public boolean isRightParen() {
        return tokenType == CABCalcTokenType.RightParen;
    }

    public void setAssociativity(CABCalcAssociativity associativity) {
        this.associativity = associativity;
    }

    /**
     * Narrows by cast, so a value outside the short range would wrap, for example 40000 becoming
     * -25536.
     */
    public void setPrecedence(int precedence) {
        this.precedence = (short)precedence;
    }

    public void setTokenArrayValue (String[] value) {tokenArrayValue = value; }

    public void setTokenType(CABCalcTokenType tokenType) {
        this.tokenType = tokenType;
    }

    public void setTokenValue(String tokenValue) {
        this.tokenValue = tokenValue;
    }

    @Override
    public String toString() {
        // Array tokens show value=null because they have no tokenValue.
        return "type=" + tokenType.name() + " value=" + tokenValue;
    }
}
