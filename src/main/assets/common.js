// Shared by index.html and quiz.html: calls through the LockedIn bridge and small helpers.
var pending = {}, seq = 0;

// The bridge answers every LockedIn.api call here, with the id it was given.
window.__lp = function (id, status, body) {
  var done = pending[id];
  if (!done) return;
  delete pending[id];
  var data;
  try { data = JSON.parse(body || '{}'); } catch (e) { data = { error: String(body) }; }
  done({ status: status, data: data });
};

// api('GET', '/api/state') gives a promise of the answer's JSON; an answer with an error is shown and rejects.
function api(method, path, body) {
  return new Promise(function (resolve) {
    var id = String(++seq);
    pending[id] = resolve;
    LockedIn.api(id, method, path, body === undefined ? '' : JSON.stringify(body));
  }).then(function (r) {
    if (r.status !== 200 || r.data.error) {
      showError(r.data.error || ('Fout ' + r.status));
      throw r;
    }
    return r.data;
  });
}

function $(id) { return document.getElementById(id); }

function esc(s) {
  return String(s == null ? '' : s).replace(/[&<>"']/g, function (c) {
    return { '&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;', "'": '&#39;' }[c];
  });
}

function showError(text) {
  var e = $('error');
  e.textContent = text;
  e.hidden = !text;
}

function shuffle(xs) {
  xs = xs.slice();
  for (var i = xs.length - 1; i > 0; i--) {
    var j = Math.floor(Math.random() * (i + 1)), t = xs[i]; xs[i] = xs[j]; xs[j] = t;
  }
  return xs;
}
