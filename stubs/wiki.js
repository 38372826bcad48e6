// Stand-in for Wikipedia on this machine, for tests and tries: /w/api.php (search and plain-text extracts,
// in the JSON shape that Sources.wiki reads) and /wiki/<title> as a plain HTML page, over the .txt files of
// a folder (file name = page title). The app's https URLs reach it through a URL handler that the tests
// and the Start command set (same path and query, to http://127.0.0.1:PORT).
// Start: node stubs/wiki.js PORT FOLDER
'use strict';
const fs = require('fs');
const http = require('http');
const path = require('path');

const port = Number(process.argv[2] || 8082);
const folder = process.argv[3] || '.';

function pages() {
  return fs.readdirSync(folder).filter(f => f.endsWith('.txt'))
    .map((f, i) => ({ id: i + 1, title: f.slice(0, -4), text: fs.readFileSync(path.join(folder, f), 'utf8') }));
}

function words(s) { return (String(s).toLowerCase().match(/[\p{L}\p{N}]+/gu) || []).filter(w => w.length >= 3); }

function find(title) {
  const t = String(title).replace(/_/g, ' ').toLowerCase();
  return pages().find(p => p.title.toLowerCase() === t);
}

// The page that shares the most words with the query; its title counts three times.
function search(query) {
  const q = new Set(words(query));
  let best = null, bestScore = 0;
  for (const p of pages()) {
    const score = words(p.title).filter(w => q.has(w)).length * 3 + words(p.text).filter(w => q.has(w)).length;
    if (score > bestScore) { best = p; bestScore = score; }
  }
  return best;
}

function esc(s) { return String(s).replace(/[&<>"]/g, c => ({ '&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;' }[c])); }

http.createServer((req, res) => {
  const url = new URL(req.url, 'http://localhost');
  const json = obj => { res.writeHead(200, { 'Content-Type': 'application/json' }); res.end(JSON.stringify(obj)); };
  if (url.pathname === '/w/api.php') {
    const a = url.searchParams;
    if (a.get('list') === 'search') {
      const p = search(a.get('srsearch') || '');
      return json({ query: { search: p ? [{ ns: 0, title: p.title, pageid: p.id, snippet: esc(p.text.slice(0, 120)) }] : [] } });
    }
    if (a.get('prop') === 'extracts') {
      const p = find(a.get('titles') || '');
      return json({ query: { pages: p ? { [p.id]: { pageid: p.id, ns: 0, title: p.title, extract: p.text } }
        : { '-1': { ns: 0, title: a.get('titles'), missing: '' } } } });
    }
    return json({ error: { code: 'badvalue', info: 'Onbekende vraag' } });
  }
  const m = url.pathname.match(/^\/wiki\/(.+)$/);
  const p = m && find(decodeURIComponent(m[1]));
  if (!p) { res.writeHead(404, { 'Content-Type': 'text/plain' }); return res.end('Niet gevonden'); }
  res.writeHead(200, { 'Content-Type': 'text/html; charset=utf-8' });
  res.end('<!DOCTYPE html><html><head><title>' + esc(p.title) + '</title><style>body{font-family:sans-serif}</style></head><body>' +
    '<nav><a href="/">Hoofdpagina</a></nav><h1>' + esc(p.title) + '</h1>' +
    p.text.split(/\n\s*\n/).map(t => '<p>' + esc(t.trim()) + '</p>').join('') + '</body></html>');
}).listen(port, '127.0.0.1', () => console.log('wiki stub on http://127.0.0.1:' + port + ' over ' + folder));
