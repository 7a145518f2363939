// Stub studio API (stubs/salon-api): a small working replacement of the studio's PHP API, written
// from the app's own requests. State lives in memory; studio data comes from studio.json.
// Plain stand-ins inside it: code delivery (the one-time code is printed to this log, never sent to
// the app), the Google token check (the stand-in ID token is the account's email) and the chat
// assistant's reply (a fixed helper message with action chips).
// Usage: node stubs/salon-api/server.js [port]   (port 0 picks a free one; listens on 127.0.0.1)
'use strict';
const http = require('http');
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');

const studio = JSON.parse(fs.readFileSync(path.join(__dirname, 'studio.json'), 'utf8'));
const customers = new Map();   // id -> profile
const sessions = new Map();    // cookie token -> customer id
const otps = new Map();        // phone -> code
const appointments = [];
const notifications = [];
const messages = [];           // chat messages, each with session_id
const uploads = new Map();     // file name -> { type, data }
const spins = new Map();       // customer id -> spins used
const invites = [];
let nextId = 1000;

const now = () => new Date().toISOString().slice(0, 19).replace('T', ' ');
const json = (res, code, body, headers) => {
  res.writeHead(code, Object.assign({ 'Content-Type': 'application/json' }, headers || {}));
  res.end(JSON.stringify(body));
};
const fail = (res, code, message) => json(res, code, { success: false, message });

function parseBody(req, raw) {
  const type = req.headers['content-type'] || '';
  if (type.startsWith('application/json')) return { fields: JSON.parse(raw.toString('utf8') || '{}'), files: {} };
  if (type.startsWith('application/x-www-form-urlencoded')) {
    return { fields: Object.fromEntries(new URLSearchParams(raw.toString('utf8'))), files: {} };
  }
  const m = /boundary=(?:"([^"]+)"|([^;]+))/.exec(type);
  if (!type.startsWith('multipart/form-data') || !m) return { fields: {}, files: {} };
  const boundary = Buffer.from('--' + (m[1] || m[2]));
  const fields = {}, files = {};
  let pos = raw.indexOf(boundary);
  while (pos >= 0) {
    const start = pos + boundary.length + 2;
    const next = raw.indexOf(boundary, start);
    if (next < 0) break;
    const part = raw.subarray(start, next - 2);
    const split = part.indexOf('\r\n\r\n');
    const head = part.subarray(0, split).toString('utf8');
    const data = part.subarray(split + 4);
    const name = /name="([^"]*)"/.exec(head);
    const file = /filename="([^"]*)"/.exec(head);
    const ctype = /Content-Type:\s*(\S+)/i.exec(head);
    if (name && file) files[name[1]] = { filename: file[1], type: ctype ? ctype[1] : 'application/octet-stream', data };
    else if (name) fields[name[1]] = data.toString('utf8');
    pos = next;
  }
  return { fields, files };
}

function saveUpload(file) {
  const ext = path.extname(file.filename) || '.bin';
  const name = crypto.randomBytes(8).toString('hex') + ext;
  uploads.set(name, { type: file.type, data: file.data });
  return 'uploads/' + name;
}

function sessionCustomer(req, fields, query) {
  const cookie = /(?:^|;\s*)NESESSID=([^;]+)/.exec(req.headers.cookie || '');
  const id = (cookie && sessions.get(cookie[1])) || fields.customer_id || query.get('customer_id') || '';
  return customers.get(String(id)) || null;
}

function signIn(res, profile) {
  const token = crypto.randomBytes(16).toString('hex');
  sessions.set(token, profile.id);
  json(res, 200, { success: true, profile }, { 'Set-Cookie': 'NESESSID=' + token + '; Path=/; HttpOnly' });
}

function findOrCreate(match, seed) {
  for (const c of customers.values()) if (match(c)) return c;
  const id = String(++nextId);
  const c = Object.assign({ id, name: 'Guest', email: '', phone: '', username: '', avatar: '',
    birthday: '', health_notes: '', loyalty_points: 0, referral_code: 'NE' + id }, seed);
  customers.set(id, c);
  notify(id, 'Welcome to ' + studio.loading.site_name, 'Your account is ready. Book your first visit!', 'general');
  return c;
}

function notify(customerId, title, message, kind) {
  const n = { id: ++nextId, customer_id: String(customerId), title, message, kind, is_read: 0, created_at: now() };
  notifications.push(n);
  return n;
}

const minutes = (hhmm) => { const [h, m] = hhmm.split(':').map(Number); return h * 60 + m; };
const hhmm = (mins) => String(Math.floor(mins / 60)).padStart(2, '0') + ':' + String(mins % 60).padStart(2, '0');

/** Start times on the day where [start, start + duration) meets no booking and ends by closing. */
function freeSlots(date, duration) {
  const taken = appointments.filter((a) => a.appt_date === date && a.status !== 'cancelled')
    .map((a) => [minutes(a.appt_time), minutes(a.appt_time) + a.duration]);
  const out = [];
  const { open, close, step_minutes: step } = studio.hours;
  for (let t = minutes(open); t + duration <= minutes(close); t += step) {
    if (!taken.some(([s, e]) => t < e && s < t + duration)) out.push({ time: hhmm(t), available: true });
  }
  return out;
}

function loyaltyCard(c) {
  const required = studio.loyalty_program.visits_required;
  const visits = appointments.filter((a) => a.customer_id === c.id && a.status === 'completed').length;
  return { card_number: 'LC' + c.id.padStart(8, '0'), customer_id: c.id, customer_name: c.name,
    stamps: visits % required, stamps_required: required, cycle: Math.floor(visits / required) + 1,
    offer_text: studio.loyalty_program.offer_text, reward_label: studio.loyalty_program.reward_label };
}

function spinState(c) {
  const allowed = studio.spin.spins_allowed;
  const left = Math.max(0, allowed - (spins.get(c.id) || 0));
  return { spins_allowed: allowed, spins_remaining: left, can_spin: left > 0 };
}

/** Stand-in for the studio's chat assistant. */
function assistantReply() {
  return { body: 'Thanks for your message! The studio team will reply soon.\n'
    + '- **Book** a free slot from the Services list\n- Ask about today\'s offers', sender: 'admin',
    sender_name: 'Studio assistant', meta_json: '{"ai":true}',
    chat_actions: [{ label: 'Book', id: 'book', message: 'I would like to book' }, { label: 'Offers', id: 'offers' }] };
}

const routes = {
  'GET api/loading.php': (ctx) => json(ctx.res, 200, { success: true, data: studio.loading }),
  'GET api/settings.php': (ctx) => json(ctx.res, 200, { success: true, data: studio.loading }),
  'GET api/services.php': (ctx) => json(ctx.res, 200, { success: true, data: studio.services }),
  'GET api/offers.php': (ctx) => json(ctx.res, 200, { success: true, data: studio.offers }),
  'GET api/app.php': (ctx) => {
    const action = ctx.query.get('action');
    if (action === 'ping') return json(ctx.res, 200, { success: true, time: now() });
    if (action === 'connect') return json(ctx.res, 200, { success: true, data: { brand: studio.brand } });
    const lists = { categories: studio.categories, services: studio.services, offers: studio.offers };
    if (lists[action]) return json(ctx.res, 200, { success: true, data: lists[action] });
    fail(ctx.res, 400, 'Unknown action');
  },
  'POST api/whatsapp-otp.php': (ctx) => otp(ctx, 'WhatsApp'),
  'POST api/apiking-otp.php': (ctx) => otp(ctx, 'SMS'),
  'POST api/google-oauth.php': (ctx) => {
    const email = String(ctx.fields.id_token || ctx.fields.credential || '').trim().toLowerCase();
    if (!/^[^@\s]+@[^@\s]+\.[^@\s]+$/.test(email)) return fail(ctx.res, 401, 'Invalid Google token');
    signIn(ctx.res, findOrCreate((c) => c.email === email, { email, name: email.split('@')[0] }));
  },
  'POST api/create-profile.php': (ctx) => {
    const c = ctx.customer;
    if (!c) return fail(ctx.res, 401, 'Sign in first');
    for (const k of ['name', 'email', 'phone', 'username', 'birthday', 'health_notes']) {
      if (ctx.fields[k] !== undefined) c[k] = String(ctx.fields[k]).trim();
    }
    if (ctx.files.avatar) c.avatar = saveUpload(ctx.files.avatar);
    json(ctx.res, 200, { success: true, message: 'Profile saved', profile: c });
  },
  'GET api/appointments.php': (ctx) => {
    const action = ctx.query.get('action');
    if (action === 'slots') {
      const date = ctx.query.get('date') || '';
      if (!/^\d{4}-\d{2}-\d{2}$/.test(date)) return fail(ctx.res, 400, 'Pick a valid date');
      return json(ctx.res, 200, { success: true, data: freeSlots(date, Math.max(15, Number(ctx.query.get('duration')) || 30)) });
    }
    if (action === 'my_appointments') {
      const c = ctx.customer;
      if (!c) return fail(ctx.res, 401, 'Sign in first');
      return json(ctx.res, 200, { success: true, data: appointments.filter((a) => a.customer_id === c.id) });
    }
    fail(ctx.res, 400, 'Unknown action');
  },
  'POST api/appointments.php': (ctx) => {
    const f = ctx.fields, c = ctx.customer;
    if (f.action !== 'book') return fail(ctx.res, 400, 'Unknown action');
    if (!c) return fail(ctx.res, 401, 'Sign in first');
    const duration = Math.max(15, Number(f.duration) || 30);
    if (!freeSlots(f.date, duration).some((s) => s.time === f.time)) return fail(ctx.res, 409, 'That time was just taken — pick another slot');
    const a = { id: ++nextId, customer_id: c.id, customer_name: f.customer_name, phone: f.phone, appt_date: f.date,
      appt_time: f.time, duration, services: f.services || '', addons: f.addons || '', designs: f.designs || '',
      finger_json: f.finger_json || '', total: f.total || '', notes: f.notes || '', offer_id: f.offer_id || '',
      spin_prize: f.spin_prize || '', status: 'pending', created_at: now() };
    if (ctx.files.reference) a.reference_url = saveUpload(ctx.files.reference);
    appointments.push(a);
    notify(c.id, 'Booking requested', a.services + ' on ' + a.appt_date + ' at ' + a.appt_time + ' — we will confirm soon.', 'booking');
    json(ctx.res, 200, { success: true, message: 'Booking requested for ' + a.appt_date + ' ' + a.appt_time, data: a });
  },
  'GET api/notifications.php': (ctx) => {
    const c = ctx.customer;
    if (!c) return fail(ctx.res, 401, 'Sign in first');
    const all = ctx.query.get('include_read') === '1';
    json(ctx.res, 200, { success: true, data: notifications.filter((n) => n.customer_id === c.id && (all || !n.is_read)).reverse() });
  },
  'POST api/notifications.php': (ctx) => {
    const c = ctx.customer;
    const n = notifications.find((x) => c && x.customer_id === c.id && x.id === Number(ctx.fields.id));
    if (ctx.fields.action !== 'mark_read' || !n) return fail(ctx.res, 404, 'Notification not found');
    n.is_read = 1;
    json(ctx.res, 200, { success: true });
  },
  'GET api/chat.php': (ctx) => {
    const sid = ctx.query.get('session_id') || '';
    const mine = messages.filter((m) => m.session_id === sid);
    const unread = mine.filter((m) => m.sender !== 'customer' && !m.read_by_customer);
    if (ctx.query.get('unread_count') === '1') return json(ctx.res, 200, { success: true, unread: unread.length });
    if (ctx.query.get('mark_read') === '1') unread.forEach((m) => { m.read_by_customer = true; });
    json(ctx.res, 200, { success: true, data: { chat: { is_online: 1, last_seen_at: now() }, messages: mine } });
  },
  'POST api/chat.php': (ctx) => {
    const f = ctx.fields, sid = f.session_id || '';
    if (f.action === 'ping') return json(ctx.res, 200, { success: true });
    if (f.action === 'delete_message') {
      const m = messages.find((x) => x.id === Number(f.message_id) && x.session_id === sid && x.sender === 'customer');
      if (!m) return fail(ctx.res, 404, 'Message not found');
      m.is_deleted = 1;
      m.body = '';
      return json(ctx.res, 200, { success: true, message: 'Message deleted' });
    }
    if (!sid) return fail(ctx.res, 400, 'Missing session');
    const media = ctx.files.media ? saveUpload(ctx.files.media) : '';
    const body = String(f.body || '').trim();
    if (!body && !media) return fail(ctx.res, 400, 'Empty message');
    const m = { id: ++nextId, session_id: sid, sender: 'customer', sender_name: f.customer_name || '', body,
      media_url: media, is_audio: /^audio\//.test((ctx.files.media || {}).type || '') ? 1 : 0, is_read: 0, created_at: now() };
    messages.push(m);
    let ai = null;
    if (body) {
      ai = Object.assign({ id: ++nextId, session_id: sid, created_at: now() }, assistantReply());
      messages.push(ai);
      m.is_read = 1;
    }
    json(ctx.res, 200, { success: true, message: m, ai_reply: ai });
  },
  'GET api/spin.php': (ctx) => {
    const c = ctx.customer;
    if (!c) return fail(ctx.res, 401, 'Sign in first');
    json(ctx.res, 200, Object.assign({ success: true, spin_enabled: 1, prizes: studio.spin.prizes,
      loyalty_card: loyaltyCard(c) }, spinState(c)));
  },
  'POST api/spin.php': (ctx) => {
    const c = ctx.customer;
    if (!c) return fail(ctx.res, 401, 'Sign in first');
    if (ctx.fields.action !== 'spin') return fail(ctx.res, 400, 'Unknown action');
    if (!spinState(c).can_spin) return fail(ctx.res, 429, 'No spins left today');
    spins.set(c.id, (spins.get(c.id) || 0) + 1);
    const total = studio.spin.prizes.reduce((s, p) => s + p.weight, 0);
    let roll = Math.random() * total;
    const prize = studio.spin.prizes.find((p) => (roll -= p.weight) < 0) || studio.spin.prizes[0];
    let coupon = null;
    if (prize.prize_type !== 'blank') {
      coupon = { code: 'SPIN-' + crypto.randomBytes(3).toString('hex').toUpperCase(), title: prize.label,
        type: 'Spin', expires_at: new Date(Date.now() + 30 * 864e5).toISOString().slice(0, 10) };
      notify(c.id, 'You won ' + prize.label, 'Coupon ' + coupon.code + ' is saved in Rewards.', 'spin');
    }
    json(ctx.res, 200, Object.assign({ success: true, prize, coupon }, spinState(c)));
  },
  'GET api/loyalty-cards.php': (ctx) => {
    const c = ctx.customer;
    if (!c) return fail(ctx.res, 401, 'Sign in first');
    json(ctx.res, 200, { success: true, card: loyaltyCard(c), program: studio.loyalty_program });
  },
  'GET api/customer-auth.php': (ctx) => {
    const c = ctx.customer;
    if (!c) return fail(ctx.res, 401, 'Sign in first');
    json(ctx.res, 200, { success: true, loyalty_card: loyaltyCard(c) });
  },
  'POST api/customer-auth.php': (ctx) => {
    const c = ctx.customer, f = ctx.fields;
    if (f.action !== 'invite_referral') return fail(ctx.res, 400, 'Unknown action');
    if (!c) return fail(ctx.res, 401, 'Sign in first');
    if (!String(f.name || '').trim() || String(f.phone || '').replace(/\D/g, '').length < 10) {
      return fail(ctx.res, 422, 'Friend’s name and phone are required');
    }
    invites.push({ from: c.id, name: f.name, email: f.email || '', phone: f.phone, notes: f.notes || '', created_at: now() });
    notify(c.id, 'Referral sent', 'We invited ' + f.name + ' with your code ' + c.referral_code + '.', 'reward');
    json(ctx.res, 200, { success: true, message: 'Invite sent to ' + f.name });
  },
};

function otp(ctx, channel) {
  const f = ctx.fields, phone = String(f.phone || '').replace(/\D/g, '');
  if (phone.length < 10) return fail(ctx.res, 422, 'Enter a valid phone number');
  if (f.action === 'send') {
    const code = String(crypto.randomInt(0, 1e6)).padStart(6, '0');
    otps.set(phone, code);
    console.log('OTP via ' + channel + ' for ' + phone + ': ' + code);
    return json(ctx.res, 200, { success: true, message: 'Code sent on ' + channel });
  }
  if (f.action !== 'verify') return fail(ctx.res, 400, 'Unknown action');
  if (!otps.has(phone) || otps.get(phone) !== String(f.code || '')) return fail(ctx.res, 401, 'Wrong or expired code');
  otps.delete(phone);
  const name = String(f.name || '').trim();
  signIn(ctx.res, findOrCreate((c) => c.phone === phone, { phone, name: name || 'Guest' }));
}

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (d) => chunks.push(d));
  req.on('end', () => {
    const url = new URL(req.url, 'http://127.0.0.1');
    const p = url.pathname.replace(/^\/+/, '');
    try {
      if (req.method === 'GET' && uploads.has(p.replace(/^uploads\//, ''))) {
        const u = uploads.get(p.replace(/^uploads\//, ''));
        res.writeHead(200, { 'Content-Type': u.type });
        return res.end(u.data);
      }
      const route = routes[req.method + ' ' + p];
      if (!route) return fail(res, 404, 'Not found: ' + p);
      const { fields, files } = parseBody(req, Buffer.concat(chunks));
      route({ req, res, query: url.searchParams, fields, files, customer: sessionCustomer(req, fields, url.searchParams) });
    } catch (e) {
      console.error(e);
      fail(res, 500, 'Server error');
    }
  });
});

server.listen(Number(process.argv[2] || 8787), '127.0.0.1', () => {
  console.log('salon-api listening on ' + server.address().port);
});
