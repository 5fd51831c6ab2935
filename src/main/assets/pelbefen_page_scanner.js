/*
 * pelbefen_page_scanner.js - the page scanner for the court portals (PJN, MEV, EJE).
 *
 * PortalScanner loads this file (ImmutableScannerSource.ASSET) when the page answers
 * 'install-required', runs it inside PortalScanner.INSTALLATION_GUARD and then calls
 * window.PelbeFenScanner.scanCurrentPage(input) through PortalScanner.INVOCATION_SCRIPT, which
 * keeps the resolved value for PortalScanner's polls. The version must equal
 * PortalScanner.SCANNER_VERSION.
 *
 * input: mode ('detect', 'identity', 'maintenance', 'scan' or 'update'), source ('pjn', 'mev' or
 * 'eje', from the page address), url, isCurrentScan() and the caller's expectations, which the app
 * checks itself against the result.
 *
 * The result is read by PortalActivity, AutoScanEngine (and through it HiddenPortalScanController),
 * PortalAccessResultPolicy, PjnSessionProbePolicy, MevMovementPanelPolicy,
 * PortalImportPjnReference.attest and, for EJE scans, EjeApiScanner, which reads the movements from
 * the court's API itself:
 *   ok, source, url, pageUrl, isCase, caseDetected, panelEligible, caseNumber, title,
 *   pjnVisibleReferenceVerified (PJN), movements [{date, type, description, folio, url}]
 *   (scan/update), loginRequired, securityChallenge, errorCode ('portal_maintenance'), reason.
 * All case data comes from the page's own headings, label/value pairs, tables and links.
 */
(function () {
    'use strict';

    var VERSION = 11;
    var MAX_MOVEMENT_PAGES = 200;
    var PAGE_CHANGE_WAIT_MS = 15000;

    var CASE_PATHS = {
        pjn: /\/scw\/(?:expediente|consultanovedad|actuacioneshistoricas)\.seam$/i,
        mev: /\/procesales\.asp$/i,
        eje: /\/iol-ui\/u\/expedientes(?:\/|$)/i
    };
    // Incident suffixes may hold letters ("/ES01"); they stay part of the number.
    var PJN_NUMBER = /[A-Z]{2,12}\s*-?\s*\d+\s*\/\s*\d{4}(?:\s*\/\s*[A-Z0-9]+)*/;
    var PJN_REFERENCE = /^[A-Za-z]{2,12}\s*-?\s*\d+\s*\/\s*\d{4}(?:\s*\/\s*\d+)*$/;
    var CUIJ = /J-\d{2}-\d{6,}-\d\/\d{4}-\d/i;
    var NUMBER_LABEL =
        '(?:n(?:[º°o]|ro\\.?|[uú]mero)\\.?\\s*(?:de\\s*)?)?expediente(?:\\s*n(?:[º°o]|ro)\\.?)?';
    var TITLE_LABEL = 'car[aá]tula';
    // A value written inline after its label ends where the next label starts.
    var NEXT_LABEL = /\s+(?:fecha|n[º°o]|nro|estado|expediente|juzgado|dependencia|situaci[oó]n|jurisdicci[oó]n|receptor[ií]a)\b[^:]{0,30}:.*$/i;
    var DATE = /(\d{1,2})[\/.-](\d{1,2})[\/.-](\d{4})/;

    function clean(value) {
        return String(value == null ? '' : value).replace(/\s+/g, ' ').trim();
    }

    function visible(element) {
        if (!element || !element.getClientRects().length) return false;
        var style = getComputedStyle(element);
        return style.visibility !== 'hidden' && style.display !== 'none';
    }

    /** Rendered text: hidden parts and inline scripts are left out. */
    function text(element) {
        return element ? clean(element.innerText || '') : '';
    }

    function pageText() {
        return text(document.body).slice(0, 20000);
    }

    function passwordShown() {
        return Array.prototype.some.call(document.querySelectorAll('input[type=password]'), visible);
    }

    function challengeShown() {
        // An invisible reCAPTCHA still shows a badge; it asks nothing of the user.
        var widgets = document.querySelectorAll('iframe[src*=recaptcha]:not([src*="size=invisible"]),'
            + ' iframe[src*=hcaptcha], iframe[src*=turnstile], [name*=captcha i], [id*=captcha i]');
        if (Array.prototype.some.call(widgets, visible)) return true;
        return /validando\s+acceso|verificando.{0,160}humano|navegad[oa].{0,120}humano/i
            .test(pageText().slice(0, 6000));
    }

    /** "Label: value" inside a line of root's text, up to the next label. */
    function inText(root, label) {
        var match = String(root.innerText || '').match(new RegExp('(?:^|\\s)' + label + '\\s*:[ \\t]*([^\\n]+)', 'i'));
        return match ? clean(match[1].replace(NEXT_LABEL, '')) : '';
    }

    /**
     * The value shown for a label such as "Expediente:" or "Caratula": written after the label in
     * the same element, in the label's following siblings, or in the element after the label's
     * parent (a label cell and its value cell), else inside a line of the page's text. Table
     * headings are not labels.
     */
    function labelled(label) {
        // The label ends the text or is followed by a colon.
        var pattern = new RegExp('^' + label + '\\s*(?::|$)\\s*(.*)$', 'i');
        var candidates = document.querySelectorAll('label, span, td, dt, b, strong, p, div, h1, h2, h3, h4, h5');
        var best = null;
        for (var index = 0; index < candidates.length; index++) {
            var node = candidates[index];
            // A label and its value are small; page sections are not read as labels.
            if (node.getElementsByTagName('*').length > 30) continue;
            var own = text(node);
            if (!own || own.length > 400 || !pattern.test(own) || !visible(node)) continue;
            if (!best || best.contains(node)) {
                best = node;
            } else {
                break;
            }
        }
        if (!best) return inText(document.body, label);
        var inline = clean(text(best).match(pattern)[1].replace(NEXT_LABEL, ''));
        if (inline) return inline;
        var following = '';
        for (var sibling = best.nextSibling; sibling && following.length < 400; sibling = sibling.nextSibling) {
            if (sibling.nodeType === 1 && /:\s*$/.test(text(sibling))) break;
            following += ' ' + (sibling.nodeType === 1 ? text(sibling) : sibling.nodeValue || '');
        }
        following = clean(following);
        if (following) return following;
        var parent = best.parentElement;
        return parent && parent.nextElementSibling ? text(parent.nextElementSibling) : '';
    }

    /** Case number, title and whether the page shows a case, from the page's own header. */
    function readHeader(source) {
        var number;
        if (source === 'eje') {
            number = (pageText().match(CUIJ) || [''])[0].toUpperCase();
        } else {
            number = labelled(NUMBER_LABEL);
            if (source === 'pjn') number = (number.match(PJN_NUMBER) || pageText().match(PJN_NUMBER) || [''])[0];
        }
        var title = labelled(TITLE_LABEL);
        var path = CASE_PATHS[source];
        return {
            isCase: !!path && path.test(location.pathname) && !!(number || (source === 'mev' && title)),
            caseNumber: number,
            title: title
        };
    }

    function isoDate(value) {
        var match = String(value).match(DATE);
        if (!match) return clean(value);
        return match[3] + '-' + ('0' + match[2]).slice(-2) + '-' + ('0' + match[1]).slice(-2);
    }

    /** Cells of a row with each one repeated over the columns it spans. */
    function columns(row) {
        var result = [];
        Array.prototype.forEach.call(row.cells, function (cell) {
            for (var span = 0; span < Math.max(1, cell.colSpan || 1); span++) result.push(cell);
        });
        return result;
    }

    function columnName(heading) {
        var value = text(heading).toLowerCase();
        if (/fecha/.test(value)) return 'date';
        if (/\bfs\b|foja|folio/.test(value)) return 'folio';
        if (/descrip|detalle|movimiento|actuaci|paso|prove[ií]do|tr[aá]mite/.test(value)) return 'description';
        if (/tipo/.test(value)) return 'type';
        return '';
    }

    /** The heading row of a movement table: it names a date column and a description column. */
    function headingRow(table) {
        var rows = Array.prototype.slice.call(table.rows, 0, 10);
        for (var index = 0; index < rows.length; index++) {
            var names = columns(rows[index]).map(columnName);
            if (names.indexOf('date') >= 0 && names.indexOf('description') >= 0) return rows[index];
        }
        return null;
    }

    /** The visible table with the most dated rows under a movement heading. */
    function movementTable() {
        var best = null;
        var bestCount = 0;
        Array.prototype.forEach.call(document.querySelectorAll('table'), function (table) {
            if (!visible(table)) return;
            var heading = headingRow(table);
            if (!heading) return;
            var count = Array.prototype.filter.call(table.rows, function (row) {
                return row !== heading && DATE.test(text(row));
            }).length;
            if (!best || count > bestCount) {
                best = table;
                bestCount = count;
            }
        });
        return best;
    }

    function documentLink(row) {
        var links = row.querySelectorAll('a[href]');
        for (var index = 0; index < links.length; index++) {
            if (/^https?:/i.test(links[index].href) && !/#$/.test(links[index].href)) return links[index].href;
        }
        return '';
    }

    function readRows(table) {
        var heading = headingRow(table);
        var names = columns(heading).map(columnName);
        var movements = [];
        Array.prototype.forEach.call(table.rows, function (row) {
            if (row === heading) return;
            var cells = columns(row);
            // Rows may hold a cell more or less than the heading (an unlabelled icon column): the
            // columns are lined up on the cell that holds the date.
            var dated = -1;
            for (var index = 0; index < cells.length && dated < 0; index++) {
                if (DATE.test(text(cells[index]))) dated = index;
            }
            if (dated < 0) return;
            var offset = dated - names.indexOf('date');
            var values = { date: [], type: [], description: [], folio: [] };
            var seen = [];
            cells.forEach(function (cell, index) {
                var name = names[index - offset];
                if (!name || seen.indexOf(cell) >= 0) return;
                seen.push(cell);
                var value = text(cell);
                if (value) values[name].push(value);
            });
            movements.push({
                date: isoDate(values.date.join(' ')),
                type: values.type.join(' - '),
                description: values.description.join(' - '),
                folio: values.folio.join(' '),
                url: documentLink(row)
            });
        });
        return movements;
    }

    function disabled(control) {
        return control.disabled || control.getAttribute('aria-disabled') === 'true'
            || /disabled|\bdis\b|-dis\b/i.test(String(control.className));
    }

    /** Whether node sits in one of the table's own dated rows (a movement, not a pager). */
    function inDatedRow(node, table) {
        var row = node.closest('tr');
        return !!row && row.closest('table') === table && DATE.test(text(row));
    }

    /**
     * The control that shows the next page of a table, looked for around the table: a visible
     * "next" control, or in a numbered pager the link numbered one past the current (unlinked)
     * page number.
     */
    function nextControl(table) {
        function usable(node) {
            return visible(node) && !inDatedRow(node, table) && !disabled(node);
        }
        for (var scope = table, level = 0; scope && level < 5; scope = scope.parentElement, level++) {
            var controls = scope.querySelectorAll('a, button, input[type=button], input[type=submit], [onclick], li');
            for (var index = 0; index < controls.length; index++) {
                var control = controls[index];
                var label = clean(text(control) || control.value || control.title
                    || control.getAttribute('aria-label'));
                if ((/^(?:siguiente|sig\.?|next|>|›|→)$/i.test(label) || /(?:^|[\s-])next\b/i.test(String(control.className)))
                    && usable(control)) {
                    return control;
                }
            }
            var numbers = scope.querySelectorAll('span, b, strong, em, td, li');
            for (var at = 0; at < numbers.length; at++) {
                var current = numbers[at];
                if (!/^\d+$/.test(text(current)) || current.closest('a, button')
                    || current.querySelector('a, button') || !usable(current)) continue;
                var wanted = String(Number(text(current)) + 1);
                for (var pager = current.parentElement, up = 0; pager && up < 3; pager = pager.parentElement, up++) {
                    var links = pager.querySelectorAll('a, button');
                    for (var link = 0; link < links.length; link++) {
                        if (text(links[link]) === wanted && usable(links[link])) return links[link];
                    }
                }
            }
        }
        return null;
    }

    function tableSignature(table) {
        return table ? text(table).slice(0, 2000) : '';
    }

    /** Resolves true once check() holds, false after timeoutMs. */
    function waitFor(check, timeoutMs) {
        return new Promise(function (resolve) {
            var started = Date.now();
            (function poll() {
                if (check()) {
                    resolve(true);
                } else if (Date.now() - started >= timeoutMs) {
                    resolve(false);
                } else {
                    setTimeout(poll, 250);
                }
            })();
        });
    }

    /** Every movement of the table, following its pages while this scan is the current one. */
    function readMovements(input, table) {
        var movements = [];
        function page(count, shown) {
            movements = movements.concat(readRows(shown));
            var next = count < MAX_MOVEMENT_PAGES ? nextControl(shown) : null;
            if (!next || !input.isCurrentScan()) return movements;
            var before = tableSignature(shown);
            next.click();
            return waitFor(function () {
                var now = movementTable();
                return !!now && tableSignature(now) !== before;
            }, PAGE_CHANGE_WAIT_MS).then(function (changed) {
                if (!input.isCurrentScan()) return movements;
                if (!changed) throw new Error('El portal no mostro la pagina siguiente de movimientos.');
                return page(count + 1, movementTable());
            });
        }
        return Promise.resolve().then(function () { return page(1, table); });
    }

    function scanCurrentPage(input) {
        var mode = String(input.mode || 'detect').toLowerCase();
        var source = String(input.source || '').toLowerCase();
        var result = { ok: false, source: source, url: location.href, pageUrl: location.href };
        if (challengeShown()) {
            result.securityChallenge = true;
            result.reason = 'El portal pide una verificacion de seguridad.';
            return Promise.resolve(result);
        }
        if (passwordShown()) {
            result.loginRequired = true;
            result.reason = 'La sesion judicial requiere iniciar sesion.';
            return Promise.resolve(result);
        }
        var header = readHeader(source);
        result.isCase = header.isCase;
        result.caseDetected = header.isCase;
        if (!header.isCase) {
            if (source === 'pjn' && /(?:en|por|tareas de)\s+mantenimiento/i.test(pageText())) {
                result.errorCode = 'portal_maintenance';
                result.reason = 'PJN está en mantenimiento.';
            } else {
                result.reason = 'La pagina no parece mostrar un expediente.';
            }
            return Promise.resolve(result);
        }
        result.ok = true;
        result.panelEligible = true;
        result.caseNumber = header.caseNumber;
        result.title = header.title;
        if (source === 'pjn') result.pjnVisibleReferenceVerified = PJN_REFERENCE.test(header.caseNumber);
        // EJE movements are read from the court's API by EjeApiScanner.
        if ((mode !== 'scan' && mode !== 'update') || source === 'eje') return Promise.resolve(result);
        var table = movementTable();
        if (!table) {
            result.ok = false;
            result.reason = 'No encontre la lista de movimientos del expediente en la pagina.';
            return Promise.resolve(result);
        }
        return readMovements(input, table).then(function (movements) {
            result.movements = movements;
            return result;
        });
    }

    window.PelbeFenScanner = { version: VERSION, scanCurrentPage: scanCurrentPage };
})();
