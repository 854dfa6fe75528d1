package com.sydadex.fastfield.data;

/**
 * One row of the rule debug list. type is "Variable", "FormRule", "Block", "Function", "Action"
 * or "Condition"; success colours function, action and condition rows.
 */
public class RuleDebugItem {

    public String type;
    public String ruleDebugText;
    public boolean success;
}
