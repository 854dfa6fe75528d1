// Field rules. The app fills in the field values, the list picker numbers, the field keys of each
// section and one scriptN() per rule field, which collects actions and returns "key:action|...".
var calcData = [$CALC_DATA$][0] || {};
var calcNumbers = [$CALC_NUMBERS$][0] || {};
var sectionFields = [$SECTION_FIELDS$][0] || {};
var scriptResult = '';
var currentField = '';
var currentSection = '';

// ---- values: field references become value(), valueAsNumber() (numeric) or valueNumber() (list number)
function isBlank(v) { return v === undefined || v === null || String(v).trim() === ''; }
function toNumber(v) { return isBlank(v) ? null : (typeof v === 'boolean' ? (v ? 1 : 0) : Number(v)); }
function value(key) { var v = calcData[key]; return v === undefined || v === null ? '' : v; }
function valueAsNumber(key) { return toNumber(calcData[key]); }
function valueNumber(key) { return toNumber(calcNumbers[key]); }
function sectionValues(sectionKey) {
    var keys = sectionFields[sectionKey] || [], result = [];
    for (var i = 0; i < keys.length; i++) {
        if (!isBlank(calcData[keys[i]])) result.push(calcData[keys[i]]);
    }
    return result;
}
function sum() {
    var total = 0;
    (function add(v) {
        if (v instanceof Array) { for (var i = 0; i < v.length; i++) add(v[i]); }
        else if (v !== null && typeof v === 'object') { for (var k in v) add(v[k]); }
        else { var n = toNumber(v); if (n !== null && !isNaN(n)) total += n; }
    })(Array.prototype.slice.call(arguments));
    return total;
}

// ---- conditions: lists match when any of their values match, text ignores case and spaces
function list(v) { return v instanceof Array ? v : (isBlank(v) ? [] : [v]); }
function text(v) { return String(v).trim().toLowerCase(); }
function same(a, b) {
    var x = toNumber(a), y = toNumber(b);
    return (typeof a === 'number' || typeof b === 'number') && !isNaN(x) && !isNaN(y) ? x === y : text(a) === text(b);
}
function anyMatch(a, b, test) {
    var x = list(a), y = list(b);
    for (var i = 0; i < x.length; i++) for (var j = 0; j < y.length; j++) if (test(x[i], y[j])) return true;
    return false;
}
function compare(a, b) { // numbers first, then dates; null when either side is neither
    var x = toNumber(a), y = toNumber(b);
    if (x !== null && y !== null && (isNaN(x) || isNaN(y))) { x = Date.parse(a); y = Date.parse(b); }
    return x === null || y === null || isNaN(x) || isNaN(y) ? null : x - y;
}
function equals(a, b) { return anyMatch(a, b, same); }
function notEquals(a, b) { return !equals(a, b); }
function contains(a, b) { return anyMatch(a, b, function (x, y) { return text(x).indexOf(text(y)) >= 0; }); }
function doesNotContain(a, b) { return !contains(a, b); }
function hasAnyOneOf(a, b) { return equals(a, b); }
function hasNoneOf(a, b) { return !equals(a, b); }
function hasAllOf(a, b) {
    var y = list(b);
    for (var j = 0; j < y.length; j++) if (!equals(a, y[j])) return false;
    return y.length > 0;
}
function hasValue(v) { var x = list(v); for (var i = 0; i < x.length; i++) if (!isBlank(x[i])) return true; return false; }
function isEmpty(v) { return !hasValue(v); }
function greaterThan(a, b) { var c = compare(a, b); return c !== null && c > 0; }
function greaterThanOrEqual(a, b) { var c = compare(a, b); return c !== null && c >= 0; }
function lessThan(a, b) { var c = compare(a, b); return c !== null && c < 0; }
function lessThanOrEqual(a, b) { var c = compare(a, b); return c !== null && c <= 0; }

// ---- actions: the key defaults to the rule's own field (sections: its section)
function addAction(action, key) { scriptResult += (scriptResult ? '|' : '') + (key || currentField) + ':' + action; }
function actionResult() { return scriptResult; }
function show(key) { addAction('show', key); }
function hide(key) { addAction('hide', key); }
function enable(key) { addAction('enable', key); }
function disable(key) { addAction('disable', key); }
function required(key) { addAction('required', key); }
function notRequired(key) { addAction('notrequired', key); }
function bgColor(color, key) { addAction('bgcolor#' + String(color).replace('#', ''), key); }
function fontColor(color, key) { addAction('fontcolor#' + String(color).replace('#', ''), key); }
function resetBgColor(key) { addAction('resetbgcolor', key); }
function resetFontColor(key) { addAction('resetfontcolor', key); }
function setAlert(alert, key) { addAction('setalert#' + alert, key); }
function clearAlert(key) { addAction('clearalert', key); }
function labelText(label, key) { addAction('labeltext#' + label, key); }
function hideOnReport(reportTypes, key) { addAction('hideonreport' + (reportTypes ? '#' + reportTypes : ''), key); }
function showOnReport(key) { addAction('showonreport', key); }
function showSection(key) { addAction('sectionvisible', key || currentSection); }
function hideSection(key) { addAction('sectionhidden', key || currentSection); }

// ---- rules
$FIELD_RULES$
