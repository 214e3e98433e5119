package com.sollaren.customappbuilder.calc;

/**
 * How operators of equal precedence group in the shunting-yard step of CABCalcParser.
 */
public enum CABCalcAssociativity {
    LeftAssociative,
    RightAssociative
}
