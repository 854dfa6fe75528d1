/*
 * Holds a named page as an ordered list of sections built from JSON, and injects hidden variable
 * fields into its first section. While reading sections, the constructor links each repeatable
 * copy to its parent section by stripping the copy's appended suffix from its key. The set*Field
 * methods each build a VARIABLE-type Field with a filter key and column describing its kind, then
 * add it to section 0.
 */
package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Page
{
    /**
     * Fixed keys under which the stage and current-user variable fields are added.
     */
    public static final String STAGE_VAR = "stage_var";
    public static final String CURRENT_USER_VAR = "CURRENT_USER_VAR";

    private String pageName;
    /**
     * Order matters: index 0 receives every injected variable field, and parent lookup in the
     * constructor only sees sections added so far.
     */
    private ArrayList<Section> section;

    public Page()
    {
        section = new ArrayList<>();
    }

    //constructor to create an object from a json object
    //linking children to parent sections during object creation
    public Page(JSONObject pageJson)
    {
        section = new ArrayList<>();

        JSONArray sectionArr = pageJson.optJSONArray("section");
        // A missing "section" array leaves the page with an empty section list.
        if(sectionArr != null) {
            int arrayLength = sectionArr.length();
            int i;
            JSONObject sectionJson;
            Section _section;

            for (i = 0; i < arrayLength; i++) {
                sectionJson = sectionArr.optJSONObject(i);
                if (sectionJson != null) {
                    _section = new Section(sectionJson);
                    section.add(_section);

                    int j;
                    // Only repeatable sections with a non-blank suffix are linked; other sections
                    // stay standalone.
                    if(_section.isRepeatable() && !Utilities.stringIsBlank(_section.getAppended()))
                    {
                        // Example: key "sec1_2" with appended "_2" gives parent key "sec1".
                        String parentSectionKey = _section.getSectionKey().substring(0, _section.getSectionKey().length() - _section.getAppended().length());
                        _section.setParentSectionKey(parentSectionKey);

                        // Only sections already read are searched, so a parent must appear before
                        // its copies in the JSON; if none matches, the parent key is still set but
                        // no parent link is made.
                        for (j = 0; j < section.size(); j++) {
                            Section _mainSection = section.get(j);
                            if (parentSectionKey.equals(_mainSection.getSectionKey())) {
                                _section.setParent(_mainSection);
                                _mainSection.addChild(_section);
                                break;// after finding the parent, there's no need to keep searching for it
                            }
                        }
                    }
                }
            }
        }

        // Read after the sections; "" when the key is absent.
        pageName = pageJson.optString("pageName");
    }

    public void addSection(Section newSection)
    {
        section.add(newSection);
    }

    public void addSection(int index, Section newSection) { section.add(index, newSection); }

    public ArrayList<Section> getSection() {
        return section;
    }

    public void setSection(ArrayList<Section> section) {
        this.section = section;
    }

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public void setStageField(String stageValue)
    {
        // Holds the stage value under STAGE_VAR so it can be found by that fixed key.
        Field stagevar = new Field();
        stagevar.setFieldKey(STAGE_VAR);
        stagevar.setFieldName("stage variable");
        stagevar.setFieldType(FieldType.VARIABLE);
        stagevar.setFieldFilterKey("StageVariable");
        stagevar.setValue(stageValue);
        // The page must already have a section, otherwise get(0) throws IndexOutOfBoundsException;
        // the same holds for every variable-adding method here.
        section.get(0).addField(stagevar);
    }

    public void setCurrentUserField(String userValue)
    {
        Field currentUserVar = new Field();
        currentUserVar.setFieldKey(CURRENT_USER_VAR);
        currentUserVar.setFieldName("current user variable");
        currentUserVar.setFieldType(FieldType.VARIABLE);
        currentUserVar.setFieldFilterKey("UserVariable");
        currentUserVar.setValue(userValue);
        section.get(0).addField(currentUserVar);
    }

    public void setFormRuleField(String formRuleKey)
    {
        // The rule key serves as both field key and name.
        Field formRule = new Field();
        formRule.setFieldKey(formRuleKey);
        formRule.setFieldName(formRuleKey);
        formRule.setFieldType(FieldType.VARIABLE);
        formRule.setFieldFilterKey("FormRule");
        formRule.setFilterKeyColumn("Boolean");
        // Rule fields are kept out of sync and start with the Boolean value false.
        formRule.setExcludeOnSync(true);
        formRule.setValue(false);
        section.get(0).addField(formRule);
    }

    public void setVariableField(String key, String dataType)
    {
        Field variable = new Field();
        variable.setFieldKey(key);
        variable.setFieldName(key);
        variable.setFieldType(FieldType.VARIABLE);
        variable.setFieldFilterKey("Variable");
        // dataType must not be null, since a string switch on null throws NullPointerException.
        switch (dataType)
        {
            case "numeric":
                variable.setFilterKeyColumn("SingleLineEntryNumeric");
                break;
            case "alphanumeric":
                variable.setFilterKeyColumn("TEXT");
                break;
            case "date":
                variable.setFilterKeyColumn("DatePicker");
                break;
            case "boolean":
                variable.setFilterKeyColumn("Boolean");
                break;
            // An unknown type still gets a field, stored as TEXT, with the unexpected value
            // logged.
            default:
                variable.setFilterKeyColumn("TEXT");

                Utilities.logError("Page", "setVariableField() : Unknown DataType Type :" + dataType);
                break;
        }
        // Every variable added here starts with Boolean false, whatever data type was given.
        variable.setValue(false);
        section.get(0).addField(variable);
    }
}
