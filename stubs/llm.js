// Stand-in for an OpenAI-compatible LLM endpoint (GET /v1/models, POST /v1/chat/completions), for tests
// and tries on this machine. It is no language model: it reads the prompts of Prompts.kt and builds the
// JSON they ask for from the prompt's own text (the plan part, the source text or else the goal text, the
// answers to grade).
// Start: node stubs/llm.js PORT [MODEL ...]   (listens on 127.0.0.1; base URL http://127.0.0.1:PORT/v1)
'use strict';
const http = require('http');
const zlib = require('zlib');

const port = Number(process.argv[2] || 8081);
const models = process.argv.slice(3).length ? process.argv.slice(3) : ['stub-model'];

// ---- text helpers ----

function words(s) { return (String(s).toLowerCase().match(/[\p{L}\p{N}]+/gu) || []); }
function keyWords(s) { return words(s).filter(w => w.length >= 4); }

// The text between "=== NAME ===" and "=== EINDE ===".
function part(prompt, name) {
  const m = prompt.match(new RegExp('=== ' + name + ' ===\\n([\\s\\S]*?)\\n=== EINDE ==='));
  return m ? m[1] : '';
}

// The "- " lines that follow a heading line containing [marker].
function listAfter(prompt, marker) {
  const at = prompt.indexOf(marker);
  if (at < 0) return [];
  const out = [];
  for (const line of prompt.slice(at).split('\n').slice(1)) {
    if (line.startsWith('- ')) out.push(line.slice(2)); else if (out.length || line.trim() === '') break;
  }
  return out;
}

function line(prompt, re) { const m = prompt.match(re); return m ? m[1].trim() : ''; }

// The source text; without one, the goal text that the prompt carries ("Leerdoel: TITLE - DESC" or
// "N. TITLE: DESC"), the title as a sentence of its own.
function sourceText(prompt) {
  return part(prompt, 'BRONTEKST') || line(prompt, /Leerdoel: (.*)/).replace(' - ', '. ') ||
    listAfterNumbered(prompt).map(l => l.replace(': ', '. ')).join('\n');
}

// Sentences of a text without markdown headings and list markers, each of five words or more.
function sentences(text) {
  const plain = String(text).split('\n').filter(l => !/^\s*#/.test(l))
    .map(l => l.replace(/^\s*([-*]|\d+\.)\s+/, '')).join(' ');
  return plain.split(/(?<=[.!?])\s+/).map(s => s.trim()).filter(s => words(s).length >= 5);
}

// A sentence counts as used when an existing question holds most of its key words.
function unused(list, existing) {
  const sets = existing.map(q => new Set(keyWords(q)));
  return list.filter(s => {
    const k = keyWords(s);
    return !sets.some(set => k.filter(w => set.has(w)).length >= 0.6 * k.length);
  });
}

function keyWord(sentence) {
  return (sentence.match(/[\p{L}\p{N}]+/gu) || []).filter(w => w.length >= 4)
    .reduce((best, w) => (w.length > best.length ? w : best), '');
}

// Other words of the text, [count] of them, starting at a place that depends on [seed].
function otherWords(text, not, count, seed) {
  const seen = new Set([not.toLowerCase()]), pool = [];
  for (const w of String(text).match(/[\p{L}\p{N}]+/gu) || []) {
    if (w.length >= 4 && !seen.has(w.toLowerCase())) { seen.add(w.toLowerCase()); pool.push(w); }
  }
  const at = pool.length ? (seed * 5) % pool.length : 0;
  return pool.slice(at).concat(pool.slice(0, at)).slice(0, count);
}

function cloze(s) { const k = keyWord(s); return { k, q: 'Vul aan: ' + s.replace(k, '…') }; }

// ---- question makers ----

function mc(s, text, i) {
  const { k, q } = cloze(s);
  return { vraag: q, goed: k, fout: otherWords(text, k, 3, i), uitleg: s, les: s };
}

// A true statement is the sentence itself; a false one has its key word swapped for another word of the text.
function tf(s, text, i) {
  if (i % 2 === 0) return { stelling: s, waar: true, uitleg: s };
  const k = keyWord(s);
  return { stelling: s.replace(k, otherWords(text, k, 1, i)[0] || 'niets'), waar: false, uitleg: s };
}

function open(s) {
  return { vraag: 'Leg uit waarom dit klopt: ' + s, goed: s, punten: [...new Set(keyWords(s))].slice(0, 3) };
}

// ---- prompt kinds ----

function goals(prompt) {
  const text = part(prompt, 'PLAN-DEEL');
  const body = text.split('\n').filter(l => !/^\s*#/.test(l)).join('\n').trim();
  const stof = body.length >= 200;
  const blocks = [];
  let para = [];
  const flush = () => { if (para.length) blocks.push({ text: para.join(' ') }); para = []; };
  for (const l of text.split('\n')) {
    const h = l.match(/^\s*#{1,6}\s+(.+?)\s*#*\s*$/), li = l.match(/^\s*([-*]|\d+\.)\s+(.+)$/);
    if (h) { flush(); blocks.push({ title: h[1], text: '' }); }
    else if (li) { flush(); blocks.push({ text: li[2] }); }
    else if (l.trim() === '') flush();
    else if (blocks.length && blocks[blocks.length - 1].title && !blocks[blocks.length - 1].text) blocks[blocks.length - 1].text = l.trim();
    else para.push(l.trim());
  }
  flush();
  const out = blocks.filter(b => b.title || b.text).slice(0, 6).map(b => {
    const first = sentences(b.text)[0] || b.text;
    const title = b.title || b.text.replace(/[.!?:;,]+$/, '');
    return { titel: title.split(/\s+/).slice(0, 8).join(' '), uitleg: first || title, stof,
      zoekterm: keyWords(title).slice(0, 3).join(' ') || title };
  });
  return { leerdoelen: out };
}

function relevant(prompt) {
  const goal = keyWords(line(prompt, /Leerdoel: (.*?) - /));
  const text = new Set(words(part(prompt, 'TEKST')));
  return { past: goal.length > 0 && goal.filter(w => text.has(w)).length * 2 >= goal.length };
}

function multipleChoice(prompt) {
  const n = Number(line(prompt, /Maak (\d+) meerkeuzevragen/)) || 4;
  const text = sourceText(prompt);
  return { vragen: unused(sentences(text), listAfter(prompt, 'Deze vragen bestaan al')).slice(0, n).map((s, i) => mc(s, text, i)) };
}

function trueFalse(prompt) {
  const n = Number(line(prompt, /Maak (\d+) stellingen/)) || 3;
  const text = sourceText(prompt);
  return { stellingen: unused(sentences(text), listAfter(prompt, 'Deze vragen bestaan al')).slice(0, n).map((s, i) => tf(s, text, i)) };
}

const DRAWN = /grafiek|diagram|schema|figuur|formule|tekening|graph|figure|formula/i;

function drawing(prompt) {
  const goal = line(prompt, /Leerdoel: (.*)/);
  const hits = sentences(part(prompt, 'BRONTEKST')).filter(s => DRAWN.test(s));
  if (!DRAWN.test(goal) && !hits.length) return { tekenvragen: [] };
  const about = goal.split(' - ')[0];
  const out = (hits.length ? hits : [goal]).slice(0, 2).map(s =>
    ({ opdracht: ('Teken of schrijf op: ' + about + ' (' + s.match(DRAWN)[0].toLowerCase() + ')').slice(0, 160), antwoord: s }));
  return { tekenvragen: out };
}

function bank(prompt) {
  const m = prompt.match(/Make exactly \d+ questions: (\d+) "mc", (\d+) "tf", (\d+) "open" and (\d+) "photo"/);
  const counts = m ? m.slice(1).map(Number) : [4, 0, 0, 0];
  const nGoals = Math.max(1, listAfterNumbered(prompt).length);
  const text = sourceText(prompt);
  // When every sentence is used, they are asked about again; the app's duplicate check turns those away.
  const fresh = unused(sentences(text), listAfter(prompt, 'These questions already exist'));
  const pool = fresh.length ? fresh : sentences(text);
  const out = [];
  if (!pool.length) return { vragen: out };
  ['mc', 'tf', 'open', 'photo'].forEach((type, t) => {
    for (let i = 0; i < counts[t]; i++) {
      const s = pool[out.length % pool.length];
      const q = type === 'mc' ? mc(s, text, out.length) : type === 'tf' ? tf(s, text, out.length) : open(s);
      out.push(Object.assign({ type, leerdoel: (out.length % nGoals) + 1, punten: [] }, q,
        type === 'tf' ? { vraag: q.stelling, goed: q.waar } : {}, type === 'photo' ? { vraag: 'Werk uit op papier: ' + s } : {}));
    }
  });
  return { vragen: out };
}

function listAfterNumbered(prompt) {
  const at = prompt.indexOf('Learning goals:\n');
  if (at < 0) return [];
  const out = [];
  for (const l of prompt.slice(at).split('\n').slice(1)) { if (/^\d+\. /.test(l)) out.push(l); else break; }
  return out;
}

// Typed answers: right when every key point is mostly there, or most words of the model answer.
function gradeTyped(prompt) {
  const code = prompt.includes('Student code:');
  const points = (line(prompt, code ? /The code must: (.*)/ : /A correct answer must contain: (.*)/) || '').split('; ').filter(Boolean);
  const model = code ? line(prompt, /Model solution:\n([\s\S]*?)\n(?:The code must|\nStudent code)/) : line(prompt, /Model answer: (.*)/);
  const answer = code ? line(prompt, /Student code:\n([\s\S]*?)\n\nTrace/) : line(prompt, /Student answer: (.*)/);
  const have = new Set(words(answer));
  const covered = ws => ws.length === 0 || ws.filter(w => have.has(w)).length * 2 >= ws.length;
  const missing = points.filter(p => !covered(keyWords(p).length ? keyWords(p) : words(p)));
  const modelWords = [...new Set(keyWords(model))];
  const most = modelWords.length > 0 && modelWords.filter(w => have.has(w)).length >= 0.6 * modelWords.length;
  const goed = answer.trim() !== '' && ((points.length > 0 && missing.length === 0) || most);
  return { goed, feedback: goed ? 'Goed: de kern van het antwoord staat erin.' :
    'Dit ontbreekt nog: ' + (missing.length ? missing.join('; ') : model) };
}

// Drawn or photographed answers: right when the image is not blank.
function gradeImage(image) {
  const blank = isBlank(image);
  return { goed: !blank, feedback: blank ? 'De afbeelding is leeg.' : 'Er staat een uitwerking op de afbeelding.' };
}

function isBlank(url) {
  const m = String(url || '').match(/^data:image\/([a-z]+);base64,(.*)$/);
  if (!m) return true;
  const data = Buffer.from(m[2], 'base64');
  if (m[1] !== 'png') return data.length < 200;
  const px = pngPixels(data);
  // Dark strokes or marks on the page: any pixel well darker than paper.
  return !px || !px.some(p => p[3] > 0 && (p[0] + p[1] + p[2]) / 3 < 110);
}

// RGB(A) pixels of an 8-bit, non-interlaced PNG; null for any other kind.
function pngPixels(buf) {
  if (buf.length < 33 || buf.readUInt32BE(12) !== 0x49484452) return null;
  const w = buf.readUInt32BE(16), h = buf.readUInt32BE(20), depth = buf[24], type = buf[25];
  const bpp = type === 6 ? 4 : type === 2 ? 3 : 0;
  if (depth !== 8 || !bpp || buf[28] !== 0) return null;
  const idat = [];
  for (let at = 8; at < buf.length;) {
    const len = buf.readUInt32BE(at), kind = buf.toString('latin1', at + 4, at + 8);
    if (kind === 'IDAT') idat.push(buf.subarray(at + 8, at + 8 + len));
    at += 12 + len;
  }
  const raw = zlib.inflateSync(Buffer.concat(idat)), stride = w * bpp, out = [];
  let prev = Buffer.alloc(stride);
  for (let y = 0; y < h; y++) {
    const f = raw[y * (stride + 1)], row = Buffer.from(raw.subarray(y * (stride + 1) + 1, (y + 1) * (stride + 1)));
    for (let x = 0; x < stride; x++) {
      const a = x >= bpp ? row[x - bpp] : 0, b = prev[x], c = x >= bpp ? prev[x - bpp] : 0;
      const pa = Math.abs(b - c), pb = Math.abs(a - c), pc = Math.abs(a + b - 2 * c);
      row[x] = (row[x] + [0, a, b, (a + b) >> 1, pa <= pb && pa <= pc ? a : pb <= pc ? b : c][f]) & 255;
    }
    for (let x = 0; x < stride; x += bpp) out.push([row[x], row[x + 1], row[x + 2], bpp === 4 ? row[x + 3] : 255]);
    prev = row;
  }
  return out;
}

function explain(prompt) {
  const question = line(prompt, /Question: (.*)/), correct = line(prompt, /Correct answer: (.*)/);
  const given = line(prompt, /The student answered: (.*)/);
  const q = new Set(keyWords(question));
  const related = sentences(part(prompt, 'BRONTEKST')).filter(s => keyWords(s).filter(w => q.has(w)).length >= 2).slice(0, 3);
  return { uitleg: (given ? 'Je antwoordde "' + given + '", maar het goede antwoord is "' + correct + '". '
    : 'Het goede antwoord is "' + correct + '". ') + 'De vraag was: ' + question + ' ' + related.join(' ') };
}

function answer(prompt, image) {
  if (prompt.includes('Antwoord alleen met deze JSON: {"ok":true}')) return { ok: true };
  if (prompt.includes('=== PLAN-DEEL ===')) return goals(prompt);
  if (prompt.includes('=== TEKST ===')) return relevant(prompt);
  if (prompt.includes('meerkeuzevragen')) return multipleChoice(prompt);
  if (prompt.includes('"stellingen"')) return trueFalse(prompt);
  if (prompt.includes('"tekenvragen"')) return drawing(prompt);
  if (prompt.includes('You write exam-quality practice questions')) return bank(prompt);
  if (prompt.includes('Student answer:') || prompt.includes('Student code:')) return gradeTyped(prompt);
  if (image !== undefined) return gradeImage(image);
  if (prompt.includes('Correct answer:')) return explain(prompt);
  return null;
}

http.createServer((req, res) => {
  let body = '';
  req.on('data', c => { body += c; });
  req.on('end', () => {
    const send = (code, obj) => { res.writeHead(code, { 'Content-Type': 'application/json' }); res.end(JSON.stringify(obj)); };
    if (req.method === 'GET' && req.url.endsWith('/models')) return send(200, { object: 'list', data: models.map(id => ({ id, object: 'model' })) });
    if (req.method !== 'POST' || !req.url.endsWith('/chat/completions')) return send(404, { error: { message: 'not found' } });
    let msg;
    try { msg = JSON.parse(body).messages.slice(-1)[0].content; } catch (e) { return send(400, { error: { message: 'bad request' } }); }
    const parts = Array.isArray(msg) ? msg : [{ type: 'text', text: String(msg) }];
    const prompt = parts.filter(p => p.type === 'text').map(p => p.text).join('\n');
    const img = parts.find(p => p.type === 'image_url');
    const out = answer(prompt, img ? img.image_url.url : undefined);
    const content = out ? JSON.stringify(out) : 'Ik weet niet wat ik hiermee moet.';
    send(200, { object: 'chat.completion', model: JSON.parse(body).model, choices: [{ index: 0, message: { role: 'assistant', content }, finish_reason: 'stop' }] });
  });
}).listen(port, '127.0.0.1', () => console.log('llm stub on http://127.0.0.1:' + port + '/v1'));
