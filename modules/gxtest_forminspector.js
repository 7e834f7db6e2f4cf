// Form inspector: finds the elements of a generated web form by control name.
// Ids are matched without regard to case: NAME or vNAME (a variable), span_NAME or span_vNAME
// (shown read-only), W0010vNAME inside the web component W0010, and vNAME_0003 in grid row 3.
(function () {
    function escapeRegExp(text) {
        return text.replace(/[.*+?^${}()|[\]\\]/g, '\\$&');
    }

    function componentPattern(webComponent) {
        return webComponent ? '(' + escapeRegExp(webComponent.toUpperCase()) + ')' : '((?:W\\d{4})*)';
    }

    function rowsOf(element) {
        if (element.hasAttribute('data-gx-smarttable') || element.hasAttribute('data-gx-canvas')) {
            return element.children.length;
        }
        if (element.tagName === 'TABLE') {
            return element.tBodies.length > 0 ? element.tBodies[0].rows.length : 0;
        }
        return -1;
    }

    function valueOf(element) {
        var tag = element.tagName;
        return tag === 'INPUT' || tag === 'SELECT' || tag === 'TEXTAREA' ? element.value : element.innerText;
    }

    function find(pattern) {
        var regExp = new RegExp(pattern);
        var candidates = [];
        var elements = document.querySelectorAll('[id]');
        for (var i = 0; i < elements.length; i++) {
            var match = regExp.exec(elements[i].id.toUpperCase());
            if (match) {
                candidates.push({
                    Id: elements[i].id,
                    Value: valueOf(elements[i]),
                    Rows: rowsOf(elements[i]),
                    WebComponent: match[1]
                });
            }
        }
        return candidates;
    }

    function controlName(name) {
        return escapeRegExp(name.replace(/^&/, '').toUpperCase());
    }

    window.gxtestFindControls = function (name, row, webComponent) {
        var suffix = row > 0 ? '_' + ('000' + row).slice(-4) : '';
        return find('^(?:SPAN_)?' + componentPattern(webComponent) + '(?:SPAN_)?V?' + controlName(name) + suffix + '$');
    };

    window.gxtestFindTables = function (name, webComponent) {
        return find('^' + componentPattern(webComponent) + controlName(name) + '(?:CONTAINERTBL)?$');
    };

    window.gxtestDisplayedMessages = function () {
        var viewer = document.getElementById('gxErrorViewer');
        var messages = [];
        if (viewer) {
            var elements = viewer.querySelectorAll('*');
            for (var i = 0; i < elements.length; i++) {
                var text = elements[i].innerText;
                if (elements[i].children.length === 0 && elements[i].getClientRects().length > 0 && text && text.trim()) {
                    messages.push(text.trim());
                }
            }
        }
        return messages;
    };
})();
