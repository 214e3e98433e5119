/*
 * Turns an infix calculation expression into a postfix (RPN) list of tokens using the
 * shunting-yard method. parseInfixExpression clears prevToken and calls setInfixExpression to load
 * the text and reset the cursor. It then pulls tokens one at a time from nextToken, which scans
 * from currIndex and records each result in prevToken so that a '-' can be classed as unary or
 * binary. Numbers, field paths and arrays go straight to the output. Operators, functions,
 * aggregates and left parens wait on a stack until precedence, a comma, a right paren or the end
 * of input releases them. Scan state lives in fields, so one instance parses one expression at a
 * time.
 */
package com.sollaren.customappbuilder.calc;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CABCalcParser {
    private static final Logger Log = LoggerFactory.getLogger(CABCalcParser.class);
    /**
     * Expression text being scanned, set by setInfixExpression.
     */
    private String infixChars;
    /**
     * Index of the next character nextToken will look at; each branch of nextToken moves it past
     * the characters it consumed.
     */
    private int currIndex;
    /**
     * Index of the final character (length - 1), so it is -1 for an empty expression and nextToken
     * then returns null at once.
     */
    private int lastIndex;
    /**
     * Set when an aggregate token is pushed and cleared by the next right paren of any kind,
     * including one closing an inner group; while set, a bracketed field path is typed
     * AggregateFieldPath.
     */
    private CABCalcToken prevAggregateToken;
    /**
     * Last token nextToken returned (null at the start and after input runs out); only the minus
     * branch reads it.
     */
    private CABCalcToken prevToken;

    /**
     * Returns null on an empty stack instead of throwing EmptyStackException, so callers can loop
     * until a null top.
     */
    private CABCalcToken peek(Stack<CABCalcToken> stack) {
        CABCalcToken token;

        token = null;
        if (!stack.empty()) {
            token = stack.peek();
        }

        return token;
    }

    /**
     * Same null-on-empty rule as peek, letting the drain loop at the end of parseInfixExpression
     * stop on null.
     */
    private CABCalcToken pop(Stack<CABCalcToken> stack) {
        CABCalcToken token;

        token = null;
        if (!stack.empty()) {
            token = stack.pop();
        }

        return token;
    }

    /**
     * Writes each token's text to the debug log, in list order.
     */
    public void dumpTokens(List<CABCalcToken> tokens) {
        for (CABCalcToken token : tokens) {
            Log.debug("Token: {}", token.getTokenValue().toString());
        }
    }

    /**
     * Skips whitespace and returns the next token, or null once only whitespace or nothing
     * remains. Each branch builds one token, moves currIndex past it and breaks out of the loop.
     * Precedences set here are: or and comma 1, and 2, eq and ne 3, gt ge lt le 4, + and - 5, * /
     * % 6, unary minus 7, functions and aggregates 8, parens 0.
     */
    public CABCalcToken nextToken() throws CABCalcParseException {
        CABCalcToken token;
        boolean isDecimal;
        boolean result;

        token = null;
        while (currIndex <= lastIndex) {
            // Ignore blanks
            if (Character.isWhitespace(infixChars.charAt(currIndex))) {
                ++currIndex;
                continue;
            }
            if (infixChars.charAt(currIndex) == '+') {
                // We have a plus
                token = new CABCalcToken();
                token.setTokenType(CABCalcTokenType.Plus);
                token.setTokenValue("+");
                token.setPrecedence(5);
                token.setAssociativity(CABCalcAssociativity.LeftAssociative);
                ++currIndex;
                break;
            } else if (infixChars.charAt(currIndex) == '-') {
                // We have a minus or a unary minus
                if (prevToken == null || prevToken.isOperator() || prevToken.getTokenValue().equals("(")) {
                    // It's treated as a unary minus if it's the first character or if it's
                    // preceded by an operator or a left parentheses
                    token = new CABCalcToken();
                    token.setTokenType(CABCalcTokenType.UnaryMinus);
                    token.setAssociativity(CABCalcAssociativity.RightAssociative);
                    token.setTokenValue("-");
                    // Precedence 7 is above * and /, so "-a * b" negates a before multiplying;
                    // right associativity lets "- -2" stack both signs.
                    token.setPrecedence(7);
                } else {
                    // It's regular minus
                    token = new CABCalcToken();
                    token.setTokenType(CABCalcTokenType.Minus);
                    token.setTokenValue("-");
                    token.setAssociativity(CABCalcAssociativity.LeftAssociative);
                    token.setPrecedence(5);
                }
                ++currIndex;
                break;
            } else if (infixChars.charAt(currIndex) == '*') {
                // We have a multiply (star) sign
                token = new CABCalcToken();
                token.setTokenType(CABCalcTokenType.Mult);
                token.setTokenValue("*");
                token.setPrecedence(6);
                token.setAssociativity(CABCalcAssociativity.LeftAssociative);
                ++currIndex;
                break;
            } else if (infixChars.charAt(currIndex) == '/') {
                // We have a divide (forward slash)
                token = new CABCalcToken();
                token.setTokenType(CABCalcTokenType.Div);
                token.setTokenValue("/");
                token.setPrecedence(6);
                token.setAssociativity(CABCalcAssociativity.LeftAssociative);
                ++currIndex;
                break;
            } else if (infixChars.charAt(currIndex) == '%') {
                // We have a mod
                token = new CABCalcToken();
                token.setTokenType(CABCalcTokenType.Mod);
                token.setTokenValue("%");
                token.setPrecedence(6);
                token.setAssociativity(CABCalcAssociativity.LeftAssociative);
                ++currIndex;
                break;
            } else if (infixChars.charAt(currIndex) == '(') {
                // We have a left parentheses
                token = new CABCalcToken();
                token.setTokenType(CABCalcTokenType.LeftParen);
                token.setTokenValue("(");
                token.setPrecedence(0);
                token.setAssociativity(CABCalcAssociativity.LeftAssociative);
                ++currIndex;
                break;
            } else if (infixChars.charAt(currIndex) == ')') {
                // We have a right parentheses
                token = new CABCalcToken();
                token.setTokenType(CABCalcTokenType.RightParen);
                token.setTokenValue(")");
                token.setPrecedence(0);
                token.setAssociativity(CABCalcAssociativity.LeftAssociative);
                ++currIndex;
                break;
            } else if (infixChars.charAt(currIndex) == '[') {
                // We have an array or a field path
                int endIndex;
                boolean fieldPath;

                // The scan runs from the '[' to the first ']'. An uppercase 'P' anywhere inside
                // makes it a field path, otherwise it is an array.
                fieldPath = false;
                result = false;
                endIndex = currIndex;
                while (endIndex <= lastIndex) {
                    char currentChar;

                    currentChar = infixChars.charAt(endIndex);
                    if (currentChar == 'P') {
                        fieldPath = true;
                    }

                    if (currentChar == ']') {
                        result = true;
                        break;
                    }
                    ++endIndex;
                }

                // Step past the ']' so the substring keeps both brackets; without a ']' the
                // substring runs to the end of the text and is reported in the exception.
                if (result) {
                    ++endIndex;
                }

                String arrayOrPath = infixChars.substring(currIndex, endIndex);
                if (!result) {
                    throw new CABCalcParseException("Missing ending bracket", currIndex, arrayOrPath);
                }

                token = new CABCalcToken();
                token.setTokenType(fieldPath ? CABCalcTokenType.FieldPath : CABCalcTokenType.Array);
                if (token.getTokenType() == CABCalcTokenType.Array) {
                    // Brackets are stripped and the inside is split on commas, so "[1,2]" stores
                    // {"1", "2"}; array tokens get no tokenValue.
                    token.setTokenArrayValue(arrayOrPath.substring(1, arrayOrPath.length() - 1).split(","));
                } else {
                    // Field paths keep their brackets in tokenValue and become AggregateFieldPath
                    // while an aggregate's arguments are open.
                    if (prevAggregateToken != null) {
                        token.setTokenType(CABCalcTokenType.AggregateFieldPath);
                    }
                    token.setTokenValue(arrayOrPath);
                }
                currIndex = endIndex;
                break;
            } else if (infixChars.charAt(currIndex) == '"') {
                // We have a string
                int endIndex;

                result = false;
                // Scanning starts after the opening quote. A matching quote leaves endIndex one
                // past it, and there is no escape handling, so the first quote ends the string.
                endIndex = currIndex + 1;
                while (endIndex <= lastIndex) {
                    if (infixChars.charAt(endIndex) == '"') {
                        result = true;
                        ++endIndex;
                        break;
                    }
                    ++endIndex;
                }

                // For the text "ab" in quotes, endIndex ends at 4 and substring(0, 3) is the
                // opening quote followed by ab: the value keeps the opening quote and drops the
                // closing one.
                String string = infixChars.substring(currIndex, endIndex - 1);
                if (!result) {
                    throw new CABCalcParseException("Missing ending quote", currIndex, string);
                }

                token = new CABCalcToken();
                token.setTokenType(CABCalcTokenType.String);
                token.setTokenValue(string);
                currIndex = endIndex;
                break;
            } else if (infixChars.charAt(currIndex) == ',') {
                // We have a comma
                token = new CABCalcToken();
                token.setTokenValue(",");
                token.setTokenType(CABCalcTokenType.Comma);
                token.setPrecedence(1);
                token.setAssociativity(CABCalcAssociativity.LeftAssociative);
                ++currIndex;
                break;
            } else if (Character.isDigit(infixChars.charAt(currIndex)) || infixChars.charAt(currIndex) == '.') {
                // We have a number
                int endIndex;

                // Digits and at most one '.' are accepted; the number ends at any other character,
                // so "12abc" yields Integer "12" and then an identifier.
                isDecimal = false;
                result = false;
                endIndex = currIndex;
                while (endIndex <= lastIndex) {
                    if (infixChars.charAt(endIndex) == '.') {
                        if (!isDecimal) {
                            isDecimal = true;
                            ++endIndex;
                            continue;
                        }
                        // A second decimal point makes the number invalid
                        result = true;
                        break;
                    } else if (Character.isDigit(infixChars.charAt(endIndex))) {
                        ++endIndex;
                        continue;
                    } else {
                        break;
                    }
                }

                String number = infixChars.substring(currIndex, endIndex);
                if (result) {
                    throw new CABCalcParseException("Invalid decimal", currIndex, number);
                }

                token = new CABCalcToken();
                token.setTokenType(isDecimal ? CABCalcTokenType.Decimal : CABCalcTokenType.Integer);
                // The value stays as text; no numeric conversion happens here.
                token.setTokenValue(number);
                currIndex = endIndex;
                break;
            } else if (Character.isLetter(infixChars.charAt(currIndex))) {
                // We have an identifier
                int endIndex;
                String identifier;

                // Identifiers start with a letter and continue with letters or digits; lowercasing
                // makes keywords case-insensitive, so "AND" yields And.
                endIndex = currIndex + 1;
                while (endIndex <= lastIndex) {
                    if (Character.isLetterOrDigit(infixChars.charAt(endIndex))) {
                        ++endIndex;
                        continue;
                    } else {
                        break;
                    }
                }

                identifier = infixChars.substring(currIndex, endIndex).toLowerCase();

                token = new CABCalcToken();
                token.setTokenValue(identifier);
                if (token.getTokenValue().equals("eq")) {
                    token.setTokenType(CABCalcTokenType.Equals);
                    token.setPrecedence(3);
                    token.setAssociativity(CABCalcAssociativity.LeftAssociative);
                } else if (token.getTokenValue().equals("ne")) {
                    token.setTokenType(CABCalcTokenType.NotEquals);
                    token.setPrecedence(3);
                    token.setAssociativity(CABCalcAssociativity.LeftAssociative);
                } else if (token.getTokenValue().equals("gt")) {
                    token.setTokenType(CABCalcTokenType.GreaterThan);
                    token.setPrecedence(4);
                    token.setAssociativity(CABCalcAssociativity.LeftAssociative);
                } else if (token.getTokenValue().equals("ge")) {
                    token.setTokenType(CABCalcTokenType.GreaterThanOrEqual);
                    token.setPrecedence(4);
                    token.setAssociativity(CABCalcAssociativity.LeftAssociative);
                } else if (token.getTokenValue().equals("lt")) {
                    token.setTokenType(CABCalcTokenType.LessThan);
                    token.setPrecedence(4);
                    token.setAssociativity(CABCalcAssociativity.LeftAssociative);
                } else if (token.getTokenValue().equals("le")) {
                    token.setTokenType(CABCalcTokenType.LessThanOrEqual);
                    token.setPrecedence(4);
                    token.setAssociativity(CABCalcAssociativity.LeftAssociative);
                } else if (token.getTokenValue().equals("and")) {
                    token.setTokenType(CABCalcTokenType.And);
                    token.setPrecedence(2);
                    token.setAssociativity(CABCalcAssociativity.LeftAssociative);
                } else if (token.getTokenValue().equals("or")) {
                    token.setTokenType(CABCalcTokenType.Or);
                    token.setPrecedence(1);
                    token.setAssociativity(CABCalcAssociativity.LeftAssociative);
                } else if (token.getTokenValue().equals("sum")) {
                    // Treat as an aggregate function
                    token.setTokenType(CABCalcTokenType.Sum);
                    // Aggregates and functions get no associativity, because parseInfixExpression
                    // reads associativity only from the incoming operator, never from a stacked
                    // function.
                    token.setPrecedence(8);
                } else if (token.getTokenValue().equals("min")) {
                    // Treat as an aggregate function
                    token.setTokenType(CABCalcTokenType.Min);
                    token.setPrecedence(8);
                } else if (token.getTokenValue().equals("max")) {
                    // Treat as an aggregate function
                    token.setTokenType(CABCalcTokenType.Max);
                    token.setPrecedence(8);
                } else if (token.getTokenValue().equals("avg")) {
                    // Treat as an aggregate function
                    token.setTokenType(CABCalcTokenType.Avg);
                    token.setPrecedence(8);
                } else if (token.getTokenValue().equals("count")) {
                    // Treat as an aggregate function
                    token.setTokenType(CABCalcTokenType.Count);
                    token.setPrecedence(8);
                } else {
                    token.setTokenType(CABCalcTokenType.Function);
                    token.setPrecedence(8);
                }
                currIndex = endIndex;
                break;
            } else {
                // Any other character fails with its position, for example '<', since comparisons
                // are spelled gt, lt and so on.
                throw new CABCalcParseException("Unknown character", currIndex, null);
            }
        }

        // Recorded even when null, so the minus test after the end of input sees no previous
        // token.
        prevToken = token;

        return token;
    }

    /**
     * Runs shunting-yard over the whole expression. Example "1 + 2 * 3": 1 is output, + is pushed,
     * 2 is output; * (6) is not popped by + (5) and is pushed; 3 is output; the final drain emits
     * * then +, giving 1 2 3 * +.
     */
    public List<CABCalcToken> parseInfixExpression(String infixExpression) throws CABCalcParseException {
        Stack<CABCalcToken> stack;
        CABCalcToken token;
        List<CABCalcToken> postfixTokens;

        prevToken = null;
        setInfixExpression(infixExpression);
        stack = new Stack<CABCalcToken>();
        postfixTokens = new ArrayList();
        do {
            token = nextToken();
            if (token != null) {
                if (token.isOperand()) {
                    // Operand: add to RPN queue
                    postfixTokens.add(token);
                } else if (token.isComma()) {
                    // Commas are never output or stacked. One ends an argument: its operators are
                    // output down to the function's '(', so "f(1 + 2, 3 * 4)" gives 1 2 + 3 4 * f.
                    CABCalcToken topToken = peek(stack);
                    // Popping stops at the '(' so only the finished argument's operators are
                    // emitted; the '(' and the function beneath it stay for the right paren.
                    while (topToken != null && !topToken.isLeftParen()) {
                        postfixTokens.add(topToken);
                        pop(stack);
                        topToken = peek(stack);
                    }
                } else if (token.isFunction() || token.isAggregate()) {
                    // Marks that following field paths belong to an aggregate, until the next
                    // right paren.
                    if (token.isAggregate()) {
                        prevAggregateToken = token;
                    }
                    stack.push(token);
                } else if (token.isOperator()) {
                    CABCalcToken topToken;

                    // Operator: pop all other operators with a higher precedence or same precedence
                    // if current token is left assoc onto the queue
                    topToken = peek(stack);
                    // Stops at a '(' so operators inside a group never release ones outside it.
                    // For "8 - 3 - 1" the second '-' has equal precedence and is left-associative,
                    // so it pops the first: 8 3 - 1 -. For right-associative unary minus, equal
                    // precedence does not pop, so "- - 2" gives 2 neg neg.
                    while (topToken != null &&
                           !topToken.isLeftParen() &&
                           ((topToken.getPrecedence() > token.getPrecedence()) ||
                            (token.getAssociativity() == CABCalcAssociativity.LeftAssociative &&
                             topToken.getPrecedence() == token.getPrecedence()))) {
                        postfixTokens.add(topToken);
                        pop(stack);
                        topToken = peek(stack);
                    }

                    stack.push(token);
                } else if (token.isLeftParen()) {
                    stack.push(token);
                } else if (token.isRightParen()) {
                    CABCalcToken topToken;

                    topToken = peek(stack);
                    // Emits everything back to the matching '('.
                    while (topToken != null && !topToken.isLeftParen()) {
                        postfixTokens.add(topToken);
                        pop(stack);
                        topToken = peek(stack);
                    }

                    // An empty stack here means no '(' was found, for example "1)".
                    if (stack.empty()) {
                        throw new CABCalcParseException("Unbalanced parentheses", currIndex, null);
                    }

                    // Discard the matching left paren
                    if (topToken != null && topToken.isLeftParen()) {
                        pop(stack);
                        topToken = peek(stack);
                    }

                    // If next token is a function or aggregate, add it to the queue
                    if (topToken != null && (topToken.isFunction() || topToken.isAggregate())) {
                        pop(stack);
                        postfixTokens.add(topToken);
                    }
                    if (prevAggregateToken != null) {
                        prevAggregateToken = null;
                    }
                }
            }
        } while (token != null);

        // Pop anything on stack onto queue
        token = pop(stack);
        while (token != null) {
            if (token.isLeftParen()) {
                throw new CABCalcParseException("Unbalanced parentheses", currIndex, null);
            }
            postfixTokens.add(token);
            token = pop(stack);
        }

        return postfixTokens;
    }

    /**
     * Resets the cursor but leaves prevToken unchanged; parseInfixExpression clears prevToken
     * before calling this.
     */
    public void setInfixExpression(String infixExpression) {
        infixChars = infixExpression;
        currIndex = 0;
        lastIndex = infixExpression.length() - 1;
    }
}
