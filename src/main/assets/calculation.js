// Calculation of one computed field. The app fills in the values of the fields the formula uses,
// the list picker numbers and the formula itself, which becomes the body of executeRules().
var calcData = [$CALC_DATA$][0] || {};
var calcNumbers = [$CALC_NUMBERS$][0] || {};

// ---- values: field references become value(), valueAsNumber() (numeric) or valueNumber() (list number)
function isBlank(v) { return v === undefined || v === null || String(v).trim() === ''; }
function toNumber(v) { return isBlank(v) ? null : (typeof v === 'boolean' ? (v ? 1 : 0) : Number(v)); }
function list(v) { return v instanceof Array ? v : (isBlank(v) ? [] : [v]); }
function value(key) { var v = calcData[key]; return v === undefined || v === null ? '' : v; }
function valueAsNumber(key) { return toNumber(calcData[key]); }
function valueNumber(key) { return toNumber(calcNumbers[key]); }

// ---- numbers of all arguments: a quoted field or section key stands for its value, lists and
// section totals are opened up, and values that are not numbers are left out
function numbers(args) {
    var result = [];
    (function add(v) {
        if (typeof v === 'string' && calcData.hasOwnProperty(v)) v = calcData[v];
        if (v instanceof Array) { for (var i = 0; i < v.length; i++) add(v[i]); }
        else if (v !== null && typeof v === 'object') { for (var k in v) add(v[k]); }
        else { var n = toNumber(v); if (n !== null && !isNaN(n)) result.push(n); }
    })(Array.prototype.slice.call(args));
    return result;
}
function sum() { var n = numbers(arguments), t = 0; for (var i = 0; i < n.length; i++) t += n[i]; return t; }
function avg() { var n = numbers(arguments); return n.length ? sum(n) / n.length : null; }
function min() { var n = numbers(arguments); return n.length ? Math.min.apply(Math, n) : null; }
function max() { var n = numbers(arguments); return n.length ? Math.max.apply(Math, n) : null; }
function round(v, digits) { var f = Math.pow(10, digits || 0), n = toNumber(v); return n === null ? null : Math.round(n * f) / f; }

// ---- values of one field over all sub-form entries (repeated sections included)
function subformValues(rows, fieldKey) {
    var result = [];
    rows = list(typeof rows === 'string' ? calcData[rows] : rows);
    for (var i = 0; i < rows.length; i++) {
        for (var k in rows[i]) {
            var v = rows[i][k];
            if (k === fieldKey) result.push(v);
            else if (v instanceof Array) {
                for (var j = 0; j < v.length; j++) if (v[j] && v[j].fields && v[j].fields[fieldKey] !== undefined) result.push(v[j].fields[fieldKey]);
            }
        }
    }
    return result;
}

// ---- whole units from one date to another: 'minutes', 'hours', 'days', 'months' or 'years'
function dateDiff(from, to, unit) {
    var a = from instanceof Date ? from : new Date(Date.parse(from)), b = to instanceof Date ? to : new Date(Date.parse(to));
    if (isNaN(a.getTime()) || isNaN(b.getTime())) return null;
    var d, ms = { minutes: 60000, hours: 3600000, days: 86400000 }[unit || 'days'];
    if (ms) d = (b.getTime() - a.getTime()) / ms;
    else {
        d = (b.getFullYear() - a.getFullYear()) * 12 + b.getMonth() - a.getMonth();
        if (d > 0 && b.getDate() < a.getDate()) d--; else if (d < 0 && b.getDate() > a.getDate()) d++;
        if (unit === 'years') d /= 12;
    }
    return d < 0 ? Math.ceil(d) : Math.floor(d);
}

function executeRules() {
$CALC_RULES$
};
