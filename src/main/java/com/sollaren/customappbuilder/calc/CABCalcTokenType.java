package com.sollaren.customappbuilder.calc;

/**
 * Token kinds produced by CABCalcParser and evaluated by CABCalc. CABCalcToken prints them with
 * name(), and Form switches on the aggregate kinds.
 */
public enum CABCalcTokenType {
    // Operands
    Integer,
    Decimal,
    String,
    Array,
    FieldPath,
    AggregateFieldPath,
    // Arithmetic operators
    Plus,
    Minus,
    UnaryMinus,
    Mult,
    Div,
    Mod,
    // Comparison and logical operators
    Equals,
    NotEquals,
    GreaterThan,
    GreaterThanOrEqual,
    LessThan,
    LessThanOrEqual,
    And,
    Or,
    // Aggregates over section fields
    Sum,
    Min,
    Max,
    Avg,
    Count,
    // Named functions (not, datediff, round, ...)
    Function,
    // Punctuation
    LeftParen,
    RightParen,
    Comma
}
