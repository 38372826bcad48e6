// Stand-in for the LockedIn server, for tests and tries on this machine. It serves only the routes that
// Remote.kt calls: login and logout (any non-empty name and password signs in; no real accounts), the gate's
// courses, quiz questions, answers, finishes and pins, and grading and explaining an answer (a typed answer is
// right when it holds most key words of the question's "correct" or "points"; an image when it is a data:image
// that is not empty; no model is asked). Courses and their questions come from DATAFILE; the
// users' tokens, pins, answers and finishes are written back into it, so a restart keeps them.
// Start: node stubs/server.js PORT DATAFILE
'use strict';
const crypto = require('crypto');
const fs = require('fs');
const http = require('http');

const port = Number(process.argv[2] || 8083);
const file = process.argv[3];
const data = JSON.parse(fs.readFileSync(file, 'utf8'));
data.users = data.users || {};
data.tokens = data.tokens || {};

function save() { fs.writeFileSync(file, JSON.stringify(data, null, 1)); }

function user(name) {
  return data.users[name] || (data.users[name] = { pins: [], right: [], answers: [], finishes: [] });
}

// The user's pinned courses, or all while none is pinned.
function gateCourses(u) {
  const pinned = u.pins.map(id => data.courses.find(c => c.id === id)).filter(Boolean);
  return pinned.length ? pinned : data.courses;
}

function question(id) {
  for (const c of data.courses) { const q = (c.questions || []).find(x => x.id === id); if (q) return q; }
}

function words(s) { return String(s).toLowerCase().match(/[\p{L}\p{N}]+/gu) || []; }

// Right when the answer holds most key words (four letters or more; all words where none has four) of the
// question's "points", or of its "correct" where it has no points.
function typedRight(q, answer) {
  const want = words((q.points || []).length ? q.points.join(' ') : q.correct), key = want.filter(w => w.length >= 4);
  const need = [...new Set(key.length ? key : want)], have = new Set(words(answer));
  return need.length > 0 && need.filter(w => have.has(w)).length * 2 > need.length;
}

function open(u, c) { return (c.questions || []).filter(q => !u.right.includes(q.id)); }

function summary(u, c) {
  const qs = c.questions || [], goals = [...new Set(qs.map(q => q.goalId))];
  return {
    id: c.id, title: c.title, available: open(u, c).length,
    pct: qs.length ? Math.round(100 * (qs.length - open(u, c).length) / qs.length) : 0,
    goals: goals.length,
    mastered: goals.filter(g => qs.filter(q => q.goalId === g).every(q => u.right.includes(q.id))).length,
  };
}

http.createServer((req, res) => {
  let body = '';
  req.on('data', c => { body += c; });
  req.on('end', () => {
    const send = (code, obj) => { res.writeHead(code, { 'Content-Type': 'application/json' }); res.end(JSON.stringify(obj)); };
    const url = new URL(req.url, 'http://localhost');
    let b = {};
    try { b = body ? JSON.parse(body) : {}; } catch (e) { return send(400, { error: 'Ongeldige JSON' }); }
    const route = req.method + ' ' + url.pathname;

    if (route === 'POST /api/login') {
      const name = String(b.name || '').trim();
      if (!name || !b.password) return send(401, { error: 'Naam en wachtwoord zijn nodig' });
      const token = crypto.randomBytes(16).toString('hex');
      data.tokens[token] = name; user(name); save();
      return send(200, { token, user: { name } });
    }
    const token = (req.headers.authorization || '').replace(/^Bearer /, '');
    const name = data.tokens[token];
    if (!name) return send(401, { error: 'Niet ingelogd' });
    const u = user(name);

    switch (route) {
      case 'POST /api/logout':
        delete data.tokens[token]; save();
        return send(200, {});
      case 'GET /api/gate':
        return send(200, { courses: gateCourses(u).map(c => summary(u, c)) });
      case 'GET /api/quiz': {
        const c = data.courses.find(x => x.id === url.searchParams.get('course'));
        if (!c) return send(404, { error: 'Cursus niet gevonden' });
        const skip = (url.searchParams.get('skip') || '').split(',').filter(Boolean);
        const n = Number(url.searchParams.get('n')) || 3;
        return send(200, { questions: open(u, c).filter(q => !skip.includes(q.type)).slice(0, n) });
      }
      case 'POST /api/answer':
        u.answers.push({ id: b.id, correct: !!b.correct });
        if (b.correct && !u.right.includes(b.id)) u.right.push(b.id);
        save();
        return send(200, {});
      case 'POST /api/finish':
        u.finishes.push({ correct: Number(b.correct) || 0 }); save();
        return send(200, {});
      case 'PUT /api/pins':
        u.pins = (b.ids || []).filter(id => data.courses.some(c => c.id === id)); save();
        return send(200, { ids: u.pins });
      case 'POST /api/grade': {
        const q = question(b.id);
        if (!q) return send(404, { error: 'Vraag niet gevonden' });
        if (b.kind === 'draw' || b.kind === 'photo') {
          const goed = /^data:image\/[\w.+-]+;base64,./.test(String(b.payload || ''));
          return send(200, { goed, feedback: goed ? 'Er staat een uitwerking op de afbeelding.' : 'De afbeelding is leeg.' });
        }
        const goed = typedRight(q, b.payload);
        return send(200, { goed, feedback: goed ? 'Goed: de kern van het antwoord staat erin.' : 'Het goede antwoord is: ' + q.correct });
      }
      case 'POST /api/explain': {
        const q = question(b.id);
        if (!q) return send(404, { error: 'Vraag niet gevonden' });
        const given = String(b.given || '').trim();
        const right = 'het goede antwoord is "' + q.correct + '".';
        return send(200, { text: [given ? 'Je antwoordde "' + given + '", maar ' + right : 'H' + right.slice(1), q.expl, q.lesson]
          .filter(Boolean).join(' ') });
      }
      default:
        return send(404, { error: 'Niet gevonden' });
    }
  });
}).listen(port, '127.0.0.1', () => console.log('server stub on http://127.0.0.1:' + port));
