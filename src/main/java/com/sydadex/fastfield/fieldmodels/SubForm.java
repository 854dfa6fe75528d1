/*
 * Parses a sub form from JSON into sections, lookup mappings, rules, variables and alerts, and
 * registers each rule and variable on the first section. Static helpers build a bare sub form from
 * a section array, linking repeatable sections to their parents by key, and reset media and
 * signature values on a copied sub form. Dependency analysis starts with
 * fieldsConnectedToFormRules, which maps each rule or variable name to the keys it references and
 * flags the matching fields. formRulesConnectedToFields and formRulesConnectedToRules take that
 * map as input, while variablesConnectedToFields scans variable-type fields directly. Key lookups
 * in getField and getSection ignore case and search only top-level sections, whereas getFieldMap
 * and getSectionMap key exactly and include repeating sections.
 */
package com.sydadex.fastfield.fieldmodels;

import android.util.Log;

import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.rules.Condition;
import com.sydadex.fastfield.rules.ConditionBlock;
import com.sydadex.fastfield.utility.Utilities;
import com.sydadex.fastfield.variables.VariableConditionBlock;
import com.sydadex.fastfield.variables.VariableParameter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the parsed structure of a sub form together with its rules and variables; alert results
 * are kept in the CommonForm base and filled through setAlertResults.
 */
public class SubForm extends CommonForm {

	private int formId;
	private String formName;
	private String displayMask;
	private String fieldKey;
	private String fieldName;
	/**
	 * Not read from JSON by the constructor; it is only set through setFieldMetaData.
	 */
	private ArrayList<FieldMetaData> fieldMetaData;
	/**
	 * Order is significant: index 0 is the section that receives rule and variable registrations
	 * in both the JSON constructor and subFormFromSectionList.
	 */
	private ArrayList<Section> section;
	private ArrayList<LookupField> lookupMappings;
	/**
	 * Stays null unless the JSON has a "variables" array or setVariables is called, which is why
	 * every method below checks it for null.
	 */
	private ArrayList<Variable> variables;
	/**
	 * Null when the JSON has no "rules" array, but an empty list when the array is present and
	 * empty.
	 */
	private ArrayList<FormRule> rules;
	
	// Constructors.
	public SubForm() {
		// Leaves every SubForm field at its Java default (null lists, formId 0);
		// subFormFromSectionList relies on this and then sets only the section list.
		super();
	}
	
	/**
	 * Uses the org.json opt accessors throughout, so a missing key yields 0, an empty string or
	 * null instead of throwing, and array entries that are not objects are skipped.
	 */
	public SubForm(JSONObject json) {
      this.formId         = json.optInt("formId");
      this.formName       = json.optString("formName");
      this.displayMask    = json.optString("displayMask");
      
      // The section list is created before any parsing, so it is never null after this
      // constructor, even when the JSON has no "section" key.
      this.section        = new ArrayList<Section>();
      JSONArray sections = json.optJSONArray("section");
      if (sections != null && sections.length() > 0) {
	      for (int i=0, j=sections.length(); i<j; i++) {
	         JSONObject json2 = sections.optJSONObject(i);
	         if (null != json2) this.section.add(new Section(json2));
	      }
      }
      
      this.fieldKey       = json.optString("fieldKey");
      this.fieldName      = json.optString("fieldName");
      
      // Like the section list, lookupMappings is always a non-null list here, possibly empty.
      this.lookupMappings = new ArrayList<LookupField>();
      JSONArray lookups = json.optJSONArray("lookupMappings");
      if (null != lookups) {
	      for (int i=0, j=lookups.length(); i<j; i++) {
	         JSONObject json2 = lookups.optJSONObject(i);
	         if (null != json2) this.lookupMappings.add(new LookupField(json2));
	      }
      }
      
      // Rules are parsed inside their own try block, so a failing rule entry is logged and the
      // constructor goes on to variables and alerts; rules added before the failure stay in the
      // list.
      try {
         if (null != json.optJSONArray("rules")) {
            rules = new ArrayList<FormRule>();
            
            JSONArray formRule = json.optJSONArray("rules");
            if (formRule != null) {
               for (int i=0, j=formRule.length(); i<j; i++) {
                  JSONObject json2 = formRule.optJSONObject(i);
                  if (null != json2) {
                     this.rules.add(new FormRule(json2));
                  }
               }
   
               // Each rule name is registered on the first section so that section knows which
               // rule names exist; registration follows JSON order.
               if(section != null && section.get(0) != null){
                  for(FormRule formRule2 : this.rules){
                     this.section.get(0).setFormRuleField(formRule2.getName());
                  }
               }
            }
         }
      } catch (Exception e) {
         Utilities.logException(e);
         Utilities.logError("Form", "Constructor - Error loading json for Rules : JSON = " + json + ", Exception = " + e.getMessage());
      }

      try {
      	// Variables follow the same pattern as rules: the list is created only when the key is
      	// present, and a parse failure is logged without stopping alert loading.
      	if (null != json.optJSONArray("variables")) {
      		variables = new ArrayList<Variable>();
      		
            JSONArray variable = json.optJSONArray("variables");
            if (variable != null) {
               for (int i=0, j=variable.length(); i<j; i++) {
                  JSONObject json2 = variable.optJSONObject(i);
                  if (null != json2) {
                     this.variables.add(new Variable(json2));
                  }
               }
            }
            // Registration runs after the whole array is parsed, passing both name and data type
            // to the first section.
            for(Variable variable2 : this.variables) {
               this.section.get(0).setVariableField(variable2.getName(), variable2.getDataType());
            }
      	}	
      } catch (Exception oops) {
         Utilities.logException(oops);
         Utilities.logError("Form", "Constructor - Error loading json for Variables : JSON = " + json + ", Exception = " + oops.getMessage());
      }
      
      try {
   		// The alert list is replaced through the base class setter only when an "alerts" array
   		// exists; otherwise whatever CommonForm holds is left untouched.
   		if (null != json.optJSONArray("alerts")) {
   			setAlertResults(new ArrayList<Alert>());

            JSONArray alerts = json.optJSONArray("alerts");
            if (alerts != null) {
               for (int i=0, j=alerts.length(); i<j; i++) {
                  JSONObject json2 = alerts.optJSONObject(i);
                  if (null != json2) {
                     this.getAlertResults().add(new Alert(json2));
                  }
               }
            }
         }
      } catch (Exception oops) {
         Utilities.logException(oops);
         Utilities.logError("Form", "Constructor - Error loading json for Alerts : JSON = " + json + ", Exception = " + oops.getMessage());
      }
	}

	/**
	 * Prepares a copied sub form for reuse by giving its first section a new random GUID and
	 * clearing the values of multi-photo, photo, video, audio and signature fields. It does this
	 * in every top-level section and in the repeating sections of repeatable ones. All other field
	 * values are kept, and a null argument does nothing.
	 */
	public static void initSubFormCopy(SubForm subForm) {
	
		if (subForm != null) {
		
			if (subForm.getSection().get(0) != null) {
				// A fresh random UUID makes the copy's first section distinct from the section it
				// was copied from.
				subForm.getSection().get(0).setGuid(UUID.randomUUID().toString());
			}
			
			for (Section s : subForm.section) {
				
				// Repeating sections are visited only for repeatable sections; the section's own
				// fields are still cleared by the loop that follows, whether or not it repeats.
				if (s.isRepeatable()) {
					if (s.getRepeatingSections() != null && s.getRepeatingSections().size() > 0) {
						for (Section rs : s.getRepeatingSections()) {
							for (Field f : rs.getField()) {
								FieldType fieldType = f.getFieldType();
								// Clear the value of media and signature fields
		                  if (fieldType.equals(FieldType.MULTI_PHOTO_PICKER) || fieldType.equals(FieldType.PHOTO_PICKER) || 
		                  		fieldType.equals(FieldType.VIDEO_PICKER) || fieldType.equals(FieldType.AUDIO_PICKER) 
		                  		|| fieldType.equals(FieldType.SIGNATURE_CAPTURE)) {
		                     f.setValue(null);
		                  }
							}
						}
					}
				} 
				for (Field field : s.getField()) { 
					FieldType fieldType = field.getFieldType();
	            // Clear the value of media and signature fields
	            if (fieldType.equals(FieldType.MULTI_PHOTO_PICKER) || fieldType.equals(FieldType.PHOTO_PICKER) || 
	            		fieldType.equals(FieldType.VIDEO_PICKER) || fieldType.equals(FieldType.AUDIO_PICKER) || 
	            		fieldType.equals(FieldType.SIGNATURE_CAPTURE)) {
	               field.setValue(null);
	            }
				}
			}
		}
	}

	/**
	 * Builds a sub form from a raw section array; formId, names, lookups and metadata keep their
	 * defaults. The rules and variables arguments are only registered on the first section and are
	 * not stored, so getRules and getVariables on the result return null.
	 */
	public static SubForm subFormFromSectionList(JSONArray sections, ArrayList<FormRule> rules,
                                                ArrayList<Variable> variables) {

		SubForm subForm = new SubForm();
		
		ArrayList<Section> theSections = new ArrayList<Section>();
		if (sections != null && sections.length() > 0) {
			
			// Here i counts JSON positions, including skipped non-object entries. If element 0 is
			// not an object, for example [null, {...}], no section gets the rule and variable
			// registrations below.
			for (int i=0, j=sections.length(); i<j; i++) {
	         JSONObject json2 = sections.optJSONObject(i);
	         if (json2 != null) {
	        	 Section section = new Section(json2);
	        	 theSections.add(section);
	        	 
	        	 // Check if this section is repeatable and has an appended, and if we do, set the child-parent relationship
	        	 // for hierarchy-dependent logic
	        	 if (section.isRepeatable() && !Utilities.stringIsBlank(section.getAppended())) {

	                 // get the parent section key
	        		 String parentSectionKey = section.getSectionKey().substring(0,section.getSectionKey().length() - section.getAppended().length());

	        		 // The parent key is the section key with the appended suffix removed: key
	        		 // "items_2" with appended "_2" gives parent key "items".
	        		 section.setParentSectionKey(parentSectionKey);
	        		 
	        		 // Find the parent section and assign the relationships to it
	        		 loopParents:
	        		 for (Section parent : theSections) {
	        			 // The search covers only sections already parsed, so a parent must appear
	        			 // earlier in the array than its child; when nothing matches, the parent
	        			 // key is still set but no parent or child link is made.
	        			 if (parentSectionKey.equals(parent.getSectionKey())) {

	        				 // assign the parent section
	        				 section.setParent(parent);
	        				 
	        				 // add this section as a child to parent section
	        				 parent.addChild(section);
	        				 
	        				 // Stops at the first match, so if several sections share the parent
	        				 // key, the earliest one becomes the parent.
	        				 break loopParents;
	        			 }
	        		 }
	        	 }
	        	 
	        	// The i == 0 test limits registration to the section built from the first array
	        	// element, matching what the JSON constructor does with section index 0.
	        	if (rules != null && i == 0) {
	        		for (FormRule formRule2 : rules) {
	        			section.setFormRuleField(formRule2.getName());
	        		}
	        	}
	        	
	        	if (variables != null && i == 0) { 
	        		for (Variable variable2 : variables) {
	        			section.setVariableField(variable2.getName(), variable2.getDataType());
	        		}
	        	}
	         }
	      }
		}
		// The section list is set even for a null or empty array, in which case it stays empty.
		subForm.setSection(theSections);
      
      return subForm;
	}
	
	// Accessors.
	public int getFormId() {
		return formId;
	}

	public void setFormId(int formId) {
		this.formId = formId;
	}

	public String getFormName() {
		return formName;
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}

	public String getDisplayMask() {
		return displayMask;
	}

	public void setDisplayMask(String displayMask) {
		this.displayMask = displayMask;
	}

	public ArrayList<Section> getSection() {
		return section;
	}

	public void setSection(ArrayList<Section> section) {
		this.section = section;
	}	

	public String getFieldKey() {
		return fieldKey;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}
	
	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	
	public ArrayList<LookupField> getLookupMappings() {
		return lookupMappings;
	}

	public void setLookupMappings(ArrayList<LookupField> lookupMappings) {
		this.lookupMappings = lookupMappings;
	}

	public ArrayList<FieldMetaData> getFieldMetaData() {
		return fieldMetaData;
	}

	public void setFieldMetaData(ArrayList<FieldMetaData> fieldMetaData) {
		this.fieldMetaData = fieldMetaData;
	}

	public ArrayList<FormRule> getRules() {
		return rules;
	}

	public void setRules(ArrayList<FormRule> rules) {
		this.rules = rules;
	}

	// Methods.
	public Field getField(String fieldKey) {
	   for (Section section : getSection()) {
	      if (null != section) {
	         for (Field field : section.getField()) {
	            if (null != field) {
	               if (field.getFieldKey().equalsIgnoreCase(fieldKey)) return field;
	            }
	         }
	      }
	   }
	   
	   return null;
	}

	/**
	 * Same rules as getField: a case-insensitive match on the key, top-level sections only, the
	 * first match wins, and null when none is found.
	 */
	public Section getSection(String sectionKey) {
		Section section = null;
		for(Section s: getSection()) {
			if(s != null && s.getSectionKey().equalsIgnoreCase(sectionKey)) {
				section = s;
				break;
			}			
		}
		return section;
	}
	
	/**
	 * Builds the raw dependency map, rule names first and then variable names, each mapped to the
	 * keys it references. As a side effect it sets usedInFormRule on every field that is found,
	 * and it never clears that flag. A rule and a variable with the same name share one entry. For
	 * example, rule R1 with conditions on "qty" and "total" yields {"R1": ["qty", "total"]}.
	 */
	public LinkedHashMap<String, ArrayList<String>> fieldsConnectedToFormRules() {
	   LinkedHashMap<String, ArrayList<String>> mapOfFieldsConnectedToRules = new LinkedHashMap<String, ArrayList<String>>();
	   Log.i("********", "===== Fields Connected to Form Rules ======");
	   if (rules != null) {
   	   for (FormRule rule : rules) {
            Log.i("********", "===== Form Rule Name : " + rule.getName() + " ======");
   		   if (rule.getConditionBlocks() != null) {
   		      for (ConditionBlock block : rule.getConditionBlocks()) {
   		        if (block.getConditions() != null) {
      		      for (Condition condition : block.getConditions()) {
      		        // Mark the field as used in a form Rule
                    // When we dont' find the field key, we might have a variable
      		         Field field = getField(condition.getKey());
      		         if (field != null) {
      		            Log.i("********", "=====    Field In Form Rule Key : " + field.getFieldKey() + " ======");
      		            field.setUsedInFormRule(true);
      		         }
      		         // The rule's condition key is recorded even when getField finds no field,
      		         // because the key may name a variable; this is what lets
      		         // formRulesConnectedToRules detect chains.
      		         if(!mapOfFieldsConnectedToRules.containsKey(rule.getName())) {
                        ArrayList<String> fields = new ArrayList<String>();
                        fields.add(condition.getKey());
      		            mapOfFieldsConnectedToRules.put(rule.getName(), fields);
      		         }else {
      		           if(mapOfFieldsConnectedToRules.get(rule.getName()) != null) {
      		              mapOfFieldsConnectedToRules.get(rule.getName()).add(condition.getKey());
      		           }
      		         }
      	         }
   		         }
              }
            }
         }
	      Log.i("=======", "===== END Fields Connected to Form Rules END ======");

         // This duplicate removal runs before any variable entries are added, so variable lists
         // are not passed through it here.
         for (String key : mapOfFieldsConnectedToRules.keySet()) {
            // review the field keys being returned for each key and remove duplicates
            Utilities.removeDuplicates(mapOfFieldsConnectedToRules.get(key));
         }
	   } else {
	      Log.i("********", "===== NO Fields Connected to Form Rules ======");
	   }

	   // ==== connect fields to variables
	   Log.i("********", "===== Fields Connected to Variables ======");
	   if (variables != null) {
   	   for (Variable variable : variables) {
            Log.i("********", "===== Variables Name : " + variable.getName() + " ======");
            // Initial-function parameters whose type is not "constant" are treated as field keys;
            // unlike rule conditions, a parameter is recorded only when it resolves to an existing
            // field.
            if(variable.getInitialFunction() != null){
               if (variable.getInitialFunction().getParameters() != null) {
                  for(VariableParameter param : variable.getInitialFunction().getParameters()){
                     // The try wraps each parameter separately, so one failing parameter is logged
                     // and the loop continues with the next.
                     try{
                        if(!"constant".equalsIgnoreCase(param.getType())){
                           Field field = getField(param.getValue());
                           if(field != null) {
                              field.setUsedInFormRule(true);
                              if(!mapOfFieldsConnectedToRules.containsKey(variable.getName())) {
                                 ArrayList<String> fields = new ArrayList<String>();
                                 fields.add(param.getValue());// put the connected field
                                 mapOfFieldsConnectedToRules.put(variable.getName(), fields);
                              }else {  // if there are more initialFunction params connected to the same variable
                                 mapOfFieldsConnectedToRules.get(variable.getName()).add(param.getValue());
                              }
                           }
                        }
                     }catch(Exception oops){
                        Log.i("********", "===== ERROR Variables InitialFunction ======");
                     }
                  }
               }
            }
   		      if(variable.getConditionBlocks() != null){
                  for(VariableConditionBlock varCondition : variable.getConditionBlocks()){
                     try{                         
                        if(varCondition.getConditions() != null){
                           for(Condition condition : varCondition.getConditions()){
                              // A condition without a key type is treated as not constant.
                              if(condition.getKeyType() == null || !"constant".equalsIgnoreCase(condition.getKeyType().keyTypeName())){
                                 Field field = getField(condition.getKey());
                                 if(field != null) {
                                    Log.i("********", "=====    Field In Variables Key : " + field.getFieldKey() + " ======");
                                    field.setUsedInFormRule(true);
                                 }
                                 // As with rule conditions, the condition key is recorded whether
                                 // or not a field was found, so variables that reference other
                                 // variables appear in the map.
                                 if(!mapOfFieldsConnectedToRules.containsKey(variable.getName())) {
                                    ArrayList<String> fields = new ArrayList<String>();
                                    fields.add(condition.getKey());// put the connected field
                                    mapOfFieldsConnectedToRules.put(variable.getName(), fields);
                                 }else {  // if there are more conditions connected to the same variable
                                    mapOfFieldsConnectedToRules.get(variable.getName()).add(condition.getKey());
                                 }
                              }
                           }
                        }
                     }catch(Exception oops2){
                        Log.i("********", "===== ERROR Condition Blocks ======");
                     }
                     // Condition-function parameters get their own try block, so a failure in the
                     // condition list of this block does not skip them; only parameters that
                     // resolve to a field are recorded.
                     try{
                        if(varCondition.getConditionFunction() != null){
                           if(varCondition.getConditionFunction().getParameters() != null){
                              for(VariableParameter functionParams : varCondition.getConditionFunction().getParameters()){
                                 if(!"constant".equalsIgnoreCase(functionParams.getType())){
                                    Field field = getField(functionParams.getValue());
                                    if(field != null) {
                                       field.setUsedInFormRule(true);
                                       if(!mapOfFieldsConnectedToRules.containsKey(variable.getName())) {
                                          ArrayList<String> fields = new ArrayList<String>();
                                          fields.add(functionParams.getValue());// put the connected field
                                          mapOfFieldsConnectedToRules.put(variable.getName(), fields);
                                       }else {  // if there are more condition function params connected to the same variable
                                          mapOfFieldsConnectedToRules.get(variable.getName()).add(functionParams.getValue());
                                       }
                                    }
                                 }
                              }
                           }
                        }
                     }catch(Exception oops3){
                        Log.i("********", "===== NO Fields Connected to Variables ======");
                     }
                  }                  
                  
               }else{
                  Log.i("=======", "===== No Block conditions ======");
               }    		         		         
         }
	      Log.i("=======", "===== END Fields Connected to Variables END ======"); 
	   } else {
	      Log.i("********", "===== NO Fields Connected to Variables ======");
	   }
	   
	   // This map is the input expected by formRulesConnectedToFields and
	   // formRulesConnectedToRules.
	   return mapOfFieldsConnectedToRules;
	}
	
	// gets a list of all formRules connected to fields mapped by the field key
	public LinkedHashMap<String, ArrayList<String>> formRulesConnectedToFields(LinkedHashMap<String, ArrayList<String>> mapOfConnectedFields) {
	   
	   // Inverts the raw map into key to rule and variable names, keeping input order. For
	   // example, {"R1": ["qty"], "V1": ["qty", "rate"]} becomes {"qty": ["R1", "V1"], "rate":
	   // ["V1"]}. A null input gives an empty map.
	   LinkedHashMap<String, ArrayList<String>> formRulesConnectedToFields = new LinkedHashMap<String, ArrayList<String>>();

	   Log.i("=======", "===== Fields Connected to Rules ======");
	   if (mapOfConnectedFields != null) {
	      // The rule and variable names are copied into a list first, so iteration runs over a
	      // snapshot of the input map's keys.
	      ArrayList<String> formRuleNames = new ArrayList<String>(mapOfConnectedFields.keySet());

	      // Loop through all form rules with connected fields
	      for (String ruleName : formRuleNames) {
	         ArrayList<String> fieldKeys = mapOfConnectedFields.get(ruleName);
	         for (String fieldKey :  fieldKeys) {
            	Log.i("********", "======= Field Key : " + fieldKey + " ====== Rule Name : " + ruleName);
            	
            	// Add the rule name to the list of rules connected to the field
            	if(!formRulesConnectedToFields.containsKey(fieldKey)) {
	               ArrayList<String> formRuleNamesNew = new ArrayList<String>();
	               formRuleNamesNew.add(ruleName);
            		formRulesConnectedToFields.put(fieldKey, formRuleNamesNew);
            	} else {
            		formRulesConnectedToFields.get(fieldKey).add(ruleName);
            	}
	         }
         }
	      Log.i("=======", "===== END Rules Connected to Fields END ======");
         for (String key : formRulesConnectedToFields.keySet()) {
            // review the rule names being returned for each key and remove duplicates
            Utilities.removeDuplicates(formRulesConnectedToFields.get(key));
         }
	   } else {
	      Log.i("=======", "===== NO Fields Connected to Rules ======");
	   }
	   
	   return formRulesConnectedToFields;
	}
	
	// Maps each variable name to the keys of the variable fields whose default value is that variable
	public LinkedHashMap<String, ArrayList<String>> variablesConnectedToFields() {
	   
	   // For each variable, scans every top-level section for VARIABLE-type fields whose non-blank
	   // default value equals the variable name, ignoring case. Repeating sections are not
	   // scanned, and variables with no such field get no entry. For example, variable "Total" and
	   // a variable field f1 with default "total" give {"Total": ["f1"]}.
	   LinkedHashMap<String, ArrayList<String>> formRulesConnectedToFields = new LinkedHashMap<String, ArrayList<String>>();

	   Log.i("=======", "===== Rules Connected to Rule ======");

	   if(variables != null) {
   	   for(Variable variableLook : variables) {
   	      for(Section eachSection : section){
   	         for(Field field : eachSection.getField()){
   	            if(field.getFieldType().equals(FieldType.VARIABLE)){
   	               if(!Utilities.stringIsBlank(field.getDefaultValue())){
   	                  if(field.getDefaultValue().equalsIgnoreCase(variableLook.getName())){
                           if (!formRulesConnectedToFields.containsKey(variableLook.getName())) {
                              ArrayList<String> fieldKeys = new ArrayList<String>();
                              fieldKeys.add(field.getFieldKey());
                              formRulesConnectedToFields.put(variableLook.getName(), fieldKeys);
                           } else {
                              formRulesConnectedToFields.get(variableLook.getName()).add(field.getFieldKey());
                           }
   	                  }
   	               }
   	            }
               }
            }
         }
      }
		return formRulesConnectedToFields;
	}


	// maps each rule or variable name to the other rules or variables whose connected entries contain that name
	public LinkedHashMap<String, ArrayList<String>> formRulesConnectedToRules(LinkedHashMap<String, ArrayList<String>> mapOfConnectedFieldsToRulesRaw) {
      
	   // For each pair of different names (compared ignoring case), the second name is added under
	   // the first when the raw map's list for the second contains the first name exactly. The
	   // result maps a name to the names that depend on it: for raw {"R2": ["qty", "R1"]}, it
	   // gives {"R1": ["R2"]}. The rule pass needs both rules and the raw map to be non-null.
	   LinkedHashMap<String, ArrayList<String>> formRuleConnectedToRule = new LinkedHashMap<String, ArrayList<String>>();
	   Log.i("=======", "===== Rules Connected to Rule ======");
	   
	   if (rules != null && mapOfConnectedFieldsToRulesRaw != null) {
        for (FormRule rule : rules) {
           // For a given rule iterate over all form rules including self and see if the form rule 
           // field is connected to this iterated rule
          for (FormRule ruleConnectedToRule : rules) {
             // ensure we are not checking the current rule with itself
             if (rule.getName().equalsIgnoreCase(ruleConnectedToRule.getName())) continue;
             // The lookup uses the exact rule name, and contains() compares with equals, so these
             // checks are case-sensitive even though the self-skip above ignores case.
             ArrayList<String> fields = mapOfConnectedFieldsToRulesRaw.get(ruleConnectedToRule.getName());
             if (null != fields) {
                if(fields.contains(rule.getName())) {
                   if(!formRuleConnectedToRule.containsKey(rule.getName())) {
                      ArrayList<String> ruleNames = new ArrayList<String>();
                      ruleNames.add(ruleConnectedToRule.getName());
                      formRuleConnectedToRule.put(rule.getName(), ruleNames);
                   } else {
                      formRuleConnectedToRule.get(rule.getName()).add(ruleConnectedToRule.getName());
                   }
                }
             }
          }
        }
        Log.i("=======", "===== END Rule Connected to Rules END ======");
     } else {
        Log.i("=======", "===== NO Rules Connected to Rule ======");
     }

        // Variables that cascade off of other variables
        Log.i("=======", "===== Variable Connected to Variable ======");
        // This variable pass runs whether or not the form has rules.
        if (variables != null && mapOfConnectedFieldsToRulesRaw != null) {
           // Variable results go into the same map as rule results, so a variable and a rule with
           // the same name share one list.
           for (Variable variable : variables) {
              // For a given Variable iterate over all Variables - see if the Variable 
              // field is connected to this iterated variable
             for (Variable variableConnectedToRules : variables) {
                // ensure we are not checking the current variable with itself
                if (variable.getName().equalsIgnoreCase(variableConnectedToRules.getName())) continue;
                ArrayList<String> fields = mapOfConnectedFieldsToRulesRaw.get(variableConnectedToRules.getName());
                if (null != fields) {
                   if(fields.contains(variable.getName())) {
                      if(!formRuleConnectedToRule.containsKey(variable.getName())) {
                         ArrayList<String> variableNames = new ArrayList<String>();
                         variableNames.add(variableConnectedToRules.getName());
                         formRuleConnectedToRule.put(variable.getName(), variableNames);
                      } else {
                    	  formRuleConnectedToRule.get(variable.getName()).add(variableConnectedToRules.getName());
                      }
                   }
                }
             }
           }
           Log.i("=======", "===== END Variable Connected to Variable END ======");
        } else {
           Log.i("=======", "===== NO Variable Connected to Variable ======");
        }

        // Duplicate removal runs after both passes, covering names added by the rule pass and the
        // variable pass alike.
        for (String key : formRuleConnectedToRule.keySet()) {
           // review the rule names being returned for each key and remove duplicates
           Utilities.removeDuplicates(formRuleConnectedToRule.get(key));
        }
	   
	   return formRuleConnectedToRule;
	}
	
	/**
	 * Keys are exact field keys, not case-folded. A repeating-section field whose key equals an
	 * earlier field's key overwrites that value but keeps the earlier insertion position, since
	 * LinkedHashMap keeps the order of first insertion.
	 */
	public LinkedHashMap<String, Field> getFieldMap() {
	   
	   LinkedHashMap<String, Field> fieldMap = new LinkedHashMap<String, Field>();
	   
	   for (Section section : this.section) {
	      // Populate fields
   	   for (Field field : section.getField()) {
            fieldMap.put(field.getFieldKey(), field);
         }
   	   
   	   if (section.isRepeatable()) {
   	     if (null != section.getRepeatingSections()) {
   	        for (Section repeatingSection : section.getRepeatingSections()) {
   	           for (Field field : repeatingSection.getField()) {
   	              fieldMap.put(field.getFieldKey(), field);
   	           }
   	        }
   	     }
   	   }
	   }
      return fieldMap;
	}
	
	/**
	 * Same layout as getFieldMap: top-level section keys, then each repeatable section's repeating
	 * sections. Later entries with an equal key replace earlier values in place.
	 */
	public LinkedHashMap<String, Section> getSectionMap() {
	   LinkedHashMap<String, Section> map = new LinkedHashMap<String, Section>();
	   
	   for (Section section : this.section) {
         map.put(section.getSectionKey(), section);
         if (section.isRepeatable()) {
         	if (section.getRepeatingSections() != null) {
                for (Section repeatingSection : section.getRepeatingSections()) {
	                  map.put(repeatingSection.getSectionKey(), repeatingSection);
                }
            }
         }
      }
	   
	   return map;
	}

	public ArrayList<Variable> getVariables() {
		return variables;
	}

	public void setVariables(ArrayList<Variable> variables) {
		this.variables = variables;
	}
}
