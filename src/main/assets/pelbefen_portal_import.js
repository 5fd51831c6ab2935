/*
 * pelbefen_portal_import.js - the portal import reader for the PJN and MEV case lists.
 *
 * PortalImportActivity and PortalImportPjnResolver read this file from the app's assets (at most
 * 100,000 bytes) and evaluate it again in front of every call, as
 * "<this file>\nJSON.stringify(PelbeFenPortalImport.<call>)" (PortalImportPjnLegacyProof joins
 * them with ";"), so every call is synchronous and the file only defines
 * window.PelbeFenPortalImport. The MEV read spans page loads, so it keeps its progress in
 * sessionStorage. All data comes from the page's own tables, labels and links.
 *
 *   pjn()        PJN favourites/related list page: {status: 'page'|'loading'|'login-required',
 *                signature, items: [{portal, number, caratula, court, link}], more, canAdvance,
 *                total, viewAll}
 *   allPjn()     switches the list's filter to all cases; true when it is (or already was)
 *   nextPjn()    shows the list's next page; true when its control was used
 *   openPjn(number)  opens the case of that list row; true when its control was used
 *   pjnDetail()  PJN case page: {loginRequired, number}
 *   scbaStart(requestId)  reads the MEV causes list, one page per call, following its pager
 *   scbaSnapshot()  {status: 'running'|'complete'|'partial', count, pages, reason, items}
 *
 * An item's link is kept only when it is the case's permanent address (PJN consultaNovedad.seam
 * with identificacion, idCamara and eid; MEV procesales.asp); the app checks the rest
 * (PortalImportPolicy.item).
 */
(function () {
    'use strict';

    var SCBA_STATE = 'pelbefenScbaImport';
    var SCBA_MAX_PAGES = 200;
    var SCBA_SETTLE_MS = 10000;
    var SCBA_STALL_MS = 20000;
    var PJN_NUMBER = /[A-Z]{2,12}\s*-?\s*\d+\s*\/\s*\d{4}(?:\s*\/\s*[A-Z0-9]+)*/;
    var NUMBER_LABEL =
        '(?:n(?:[º°o]|ro\\.?|[uú]mero)\\.?\\s*(?:de\\s*)?)?expediente(?:\\s*n(?:[º°o]|ro)\\.?)?';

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

    function passwordShown() {
        return Array.prototype.some.call(document.querySelectorAll('input[type=password]'), visible);
    }

    function pjnPermanent(href) {
        try {
            var url = new URL(href);
            return url.protocol === 'https:' && url.hostname === 'scw.pjn.gov.ar'
                && /^\/scw\/consultaNovedad\.seam$/i.test(url.pathname)
                && !!url.searchParams.get('identificacion') && !!url.searchParams.get('idCamara')
                && !!url.searchParams.get('eid');
        } catch (ignored) {
            return false;
        }
    }

    function mevCase(href) {
        try {
            var url = new URL(href);
            return url.protocol === 'https:' && url.hostname === 'mev.scba.gov.ar'
                && /^\/procesales\.asp$/i.test(url.pathname) && !!url.searchParams.get('nidCausa');
        } catch (ignored) {
            return false;
        }
    }

    /** First link in root whose address passes accept, or ''. */
    function linkIn(root, accept) {
        var links = root.querySelectorAll('a[href]');
        for (var index = 0; index < links.length; index++) {
            if (accept(links[index].href)) return links[index].href;
        }
        return '';
    }

    /** "Label: value" inside a line of root's text. */
    function inText(root, label) {
        var match = String(root.innerText || '').match(new RegExp('(?:^|\\s)' + label + '\\s*:[ \\t]*([^\\n]+)', 'i'));
        return match ? clean(match[1]) : '';
    }

    /**
     * The value shown in root for a label such as "Expediente:" or "Juzgado:": written after the
     * label in the same element, in its following siblings, in the element after the label's
     * parent (a label cell and its value cell), or else inside a line of root's text.
     */
    function labelled(root, label) {
        // The label ends the text or is followed by a colon.
        var pattern = new RegExp('^' + label + '\\s*(?::|$)\\s*(.*)$', 'i');
        var candidates = root.querySelectorAll('label, span, td, dt, b, strong, p, div');
        var best = null;
        for (var index = 0; index < candidates.length; index++) {
            var node = candidates[index];
            if (node.getElementsByTagName('*').length > 30) continue;
            var own = text(node);
            if (!own || own.length > 400 || !pattern.test(own) || !visible(node)) continue;
            if (!best || best.contains(node)) {
                best = node;
            } else {
                break;
            }
        }
        if (!best) return inText(root === document ? document.body : root, label);
        var inline = clean(text(best).match(pattern)[1]);
        if (inline) return inline;
        var following = '';
        for (var sibling = best.nextSibling; sibling && following.length < 400; sibling = sibling.nextSibling) {
            if (sibling.nodeType === 1 && /:\s*$/.test(text(sibling))) break;
            following += ' ' + (sibling.nodeType === 1 ? text(sibling) : sibling.nodeValue || '');
        }
        following = clean(following);
        if (following) return following;
        var parent = best.parentElement;
        return parent && parent !== root && parent.nextElementSibling ? text(parent.nextElementSibling) : '';
    }

    function disabled(control) {
        return control.disabled || control.getAttribute('aria-disabled') === 'true'
            || /disabled|\bdis\b|-dis\b/i.test(String(control.className));
    }

    /**
     * The control that shows the next page of a list, looked for from start outwards: a visible
     * "next" control, or in a numbered pager the link numbered one past the current (unlinked)
     * page number. Controls inside the list's own entries (inEntry) are not pager controls.
     */
    function nextControl(start, inEntry) {
        function usable(node) {
            return visible(node) && !inEntry(node) && !disabled(node);
        }
        for (var scope = start, level = 0; scope && level < 5; scope = scope.parentElement, level++) {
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

    function pagerShown(start) {
        for (var scope = start, level = 0; scope && level < 5; scope = scope.parentElement, level++) {
            var pagers = scope.querySelectorAll('[class*=pager i], [class*=paginat i], [class*=rf-ds], [class*=datascroller i]');
            if (Array.prototype.some.call(pagers, visible)) return true;
        }
        return false;
    }

    function listColumn(heading) {
        var value = text(heading).toLowerCase();
        if (/car[aá]tula/.test(value)) return 'caratula';
        if (/expediente|n[uú]mero/.test(value)) return 'number';
        if (/dependencia|juzgado|organismo|tribunal/.test(value)) return 'court';
        return '';
    }

    // ---- PJN ------------------------------------------------------------------------------

    /** The visible list table and its heading row: the heading names the number and the title. */
    function pjnList() {
        var tables = document.querySelectorAll('table');
        for (var index = 0; index < tables.length; index++) {
            if (!visible(tables[index])) continue;
            var rows = Array.prototype.slice.call(tables[index].rows, 0, 5);
            for (var at = 0; at < rows.length; at++) {
                var names = Array.prototype.map.call(rows[at].cells, listColumn);
                if (names.indexOf('number') >= 0 && names.indexOf('caratula') >= 0) {
                    return { table: tables[index], heading: rows[at], names: names };
                }
            }
        }
        return null;
    }

    /** The list's entries: rows after the heading with a cell for each column. */
    function pjnEntries(list) {
        return Array.prototype.filter.call(list.table.rows, function (row) {
            return row !== list.heading && row.parentElement.tagName !== 'THEAD'
                && row.cells.length >= list.names.length && !!text(row);
        });
    }

    function pjnItem(list, row) {
        var item = { portal: 'pjn', number: '', caratula: '', court: '', link: linkIn(row, pjnPermanent) };
        list.names.forEach(function (name, index) {
            if (name && !item[name]) item[name] = text(row.cells[index]);
        });
        return item;
    }

    function pjnInEntry(list) {
        var entries = pjnEntries(list);
        return function (node) {
            return entries.some(function (row) { return row.contains(node); });
        };
    }

    /** Controls offering all cases: "Todos"/"Todas" options and radio buttons. */
    function viewAllChoices() {
        var choices = [];
        Array.prototype.forEach.call(document.querySelectorAll('select'), function (select) {
            if (!visible(select)) return;
            Array.prototype.forEach.call(select.options, function (option) {
                if (/^(?:ver\s+)?tod[oa]s$/i.test(clean(option.text))) choices.push({ select: select, option: option });
            });
        });
        Array.prototype.forEach.call(document.querySelectorAll('input[type=radio]'), function (radio) {
            var label = radio.labels && radio.labels[0] ? text(radio.labels[0]) : clean(radio.value);
            if (visible(radio) && /^(?:ver\s+)?tod[oa]s$/i.test(label)) choices.push({ radio: radio });
        });
        return choices;
    }

    function chosen(choice) {
        return choice.radio ? choice.radio.checked : choice.option.selected;
    }

    function listTotal() {
        var page = text(document.body);
        var match = page.match(/total\s+de\s+([\d.]+)/i)
            || page.match(/([\d.]+)\s+(?:expedientes?|registros|resultados)\b/i);
        return match ? Number(match[1].replace(/\./g, '')) : null;
    }

    function pjn() {
        if (passwordShown()) return { status: 'login-required' };
        var list = pjnList();
        if (!list) return { status: 'loading' };
        var items = pjnEntries(list).map(function (row) { return pjnItem(list, row); });
        var next = nextControl(list.table, pjnInEntry(list));
        var total = listTotal();
        // A list without a pager shows every case at once.
        if (total === null && !pagerShown(list.table)) total = items.length;
        var choices = viewAllChoices();
        return {
            status: 'page',
            signature: items.length + ':' + items.map(function (item) { return item.number; }).join('|'),
            items: items,
            more: !!next,
            canAdvance: !!next,
            total: total,
            viewAll: choices.length ? choices.some(chosen) : null
        };
    }

    function allPjn() {
        var choices = viewAllChoices();
        if (!choices.length) return false;
        if (choices.some(chosen)) return true;
        var choice = choices[0];
        if (choice.radio) {
            choice.radio.click();
        } else {
            choice.select.value = choice.option.value;
            choice.select.dispatchEvent(new Event('change', { bubbles: true }));
        }
        return true;
    }

    function nextPjn() {
        var list = pjnList();
        var next = list && nextControl(list.table, pjnInEntry(list));
        if (!next) return false;
        next.click();
        return true;
    }

    /**
     * Uses the open control of the row showing number. Where the case opens is the WebView's
     * choice: PortalImportActivity (which also passes a second argument, true) catches the window
     * it opens, PortalImportPjnResolver's WebView opens it in place.
     */
    function openPjn(number) {
        var list = pjnList();
        if (!list) return false;
        var column = list.names.indexOf('number');
        var row = pjnEntries(list).filter(function (entry) {
            return text(entry.cells[column]) === clean(number);
        })[0];
        if (!row) return false;
        var controls = Array.prototype.filter.call(row.querySelectorAll('a, button, input[type=button], [onclick]'), visible);
        var control = controls.filter(function (candidate) {
            var image = candidate.querySelector('img');
            return /ver|consultar|abrir|detalle/i.test(candidate.title + ' ' + text(candidate) + ' '
                + (image ? image.alt + ' ' + image.title : ''));
        })[0] || controls[0];
        if (!control) return false;
        control.click();
        return true;
    }

    function pjnDetail() {
        var number = labelled(document, NUMBER_LABEL).match(PJN_NUMBER)
            || text(document.body).match(PJN_NUMBER);
        return { loginRequired: passwordShown(), number: number ? number[0] : '' };
    }

    // ---- MEV (notificaciones.scba.gov.ar causes list) -------------------------------------

    function mevHrefs(element) {
        var hrefs = [];
        Array.prototype.forEach.call(element.querySelectorAll('a[href]'), function (link) {
            if (mevCase(link.href) && hrefs.indexOf(link.href) < 0) hrefs.push(link.href);
        });
        return hrefs;
    }

    /** Each cause's entry: the largest block (row or card) holding only that cause's MEV link. */
    function scbaEntries() {
        var entries = [];
        Array.prototype.forEach.call(document.querySelectorAll('a[href]'), function (link) {
            if (!visible(link) || !mevCase(link.href)) return;
            var entry = link;
            while (entry.parentElement && entry.parentElement !== document.body
                && mevHrefs(entry.parentElement).length === 1) {
                entry = entry.parentElement;
            }
            if (entries.indexOf(entry) < 0) entries.push(entry);
        });
        return entries;
    }

    function scbaItem(entry) {
        var item = { portal: 'mev', number: '', caratula: '', court: '', link: linkIn(entry, mevCase) };
        var table = entry.tagName === 'TR' ? entry.closest('table') : null;
        var heading = table && Array.prototype.filter.call(table.rows, function (row) {
            return row !== entry && !!row.querySelector('th');
        })[0];
        if (heading) {
            Array.prototype.forEach.call(heading.cells, function (cell, index) {
                var name = listColumn(cell);
                if (name && !item[name] && entry.cells[index]) item[name] = text(entry.cells[index]);
            });
        } else {
            item.caratula = labelled(entry, 'car[aá]tula');
            item.number = labelled(entry, '(?:n[uú]mero|n[º°o]\\.?|nro\\.?|expediente|causa)');
            item.court = labelled(entry, '(?:juzgado|organismo|dependencia|tribunal)');
        }
        // Without a title field the cause's link text is its title.
        if (!item.caratula) {
            item.caratula = Array.prototype.map.call(entry.querySelectorAll('a'), text).filter(function (value) {
                return value.length > 3 && !/^\d+$/.test(value);
            })[0] || '';
        }
        return item;
    }

    function scbaLoad() {
        try {
            return JSON.parse(sessionStorage.getItem(SCBA_STATE) || 'null');
        } catch (ignored) {
            return null;
        }
    }

    function scbaSave(state) {
        try {
            sessionStorage.setItem(SCBA_STATE, JSON.stringify(state));
        } catch (ignored) {
            // Without storage the read cannot span pages; the app's time limit ends it.
        }
    }

    /**
     * One step of the MEV read for this request: takes in the list page shown when it is new, then
     * moves to the next page or ends. Calls while a page is loading change nothing.
     */
    function scbaStart(requestId) {
        var state = scbaLoad();
        if (!state || state.requestId !== requestId) {
            state = { requestId: requestId, status: 'running', items: [], pages: 0, seen: [],
                waitingSince: Date.now(), reason: '' };
        }
        if (state.status !== 'running') return true;
        var entries = scbaEntries();
        var waited = Date.now() - state.waitingSince;
        if (!entries.length) {
            // The list may still be loading; an empty list settles as it is.
            if (waited >= SCBA_SETTLE_MS) {
                state.status = state.pages ? 'partial' : 'complete';
                state.reason = state.pages ? 'pagination-unverified' : '';
            }
            scbaSave(state);
            return true;
        }
        var items = entries.map(scbaItem);
        var signature = items.length + ':' + items[0].link + ':' + items[items.length - 1].link;
        if (state.seen.indexOf(signature) >= 0) {
            if (waited >= SCBA_STALL_MS) {
                state.status = 'partial';
                state.reason = 'pagination-stalled';
            }
            scbaSave(state);
            return true;
        }
        state.items = state.items.concat(items);
        state.pages += 1;
        state.seen.push(signature);
        var next = nextControl(entries[0].parentElement, function (node) {
            return entries.some(function (entry) { return entry.contains(node); });
        });
        if (next && state.pages >= SCBA_MAX_PAGES) {
            state.status = 'partial';
            state.reason = 'page-limit';
        } else if (next) {
            state.waitingSince = Date.now();
        } else {
            state.status = 'complete';
        }
        // Saved before the click: the next page may replace this document.
        scbaSave(state);
        if (next && state.status === 'running') next.click();
        return true;
    }

    function scbaSnapshot() {
        var state = scbaLoad();
        if (!state) return { status: 'running', count: 0, pages: 0 };
        var snapshot = { status: state.status, count: state.items.length, pages: state.pages, reason: state.reason };
        if (state.status !== 'running') snapshot.items = state.items;
        return snapshot;
    }

    window.PelbeFenPortalImport = {
        pjn: pjn,
        allPjn: allPjn,
        nextPjn: nextPjn,
        openPjn: openPjn,
        pjnDetail: pjnDetail,
        scbaStart: scbaStart,
        scbaSnapshot: scbaSnapshot
    };
})();
