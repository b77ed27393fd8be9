// Stand-in for the hosted Parse backend of the MisaLio app: the real open-source parse-server
// (7.5.4, express-mounted) on a local PostgreSQL, with mail and push stand-ins (mail.js, push.js)
// and the latest firmware (OAD) seeded on start. Started by parse-stub.sh.
'use strict';
const fs = require('fs');
const path = require('path');

const STATE = path.resolve(process.env.PARSE_STUB_STATE || '/tmp/misalio-parse-state');
const PG_PORT = process.env.PARSE_STUB_PG_PORT || '5433';
const HOST = '127.0.0.1';
const PORT = 1337;
const APP_ID = 'misalio';
const CLIENT_KEY = 'misalio-client-key';
const MASTER_KEY = 'misalio-master-key';
const SERVER_URL = `http://${HOST}:${PORT}/parse`;

// Loading parse-server creates ./logs and the files adapter writes ./files: keep both in the state folder.
fs.mkdirSync(STATE, { recursive: true });
process.chdir(STATE);
// Readers may open the mail and push records before anything was sent.
for (const f of ['mails.jsonl', 'pushes.jsonl']) fs.closeSync(fs.openSync(path.join(STATE, f), 'a'));

const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const pushUtils = require('parse-server/lib/Push/utils');

// Parse Server only pushes to installations that have a deviceToken; the app's installations
// (no GCM/FCM here) have none. Record what would be delivered to every matching installation.
pushUtils.applyDeviceTokenExists = where => JSON.parse(JSON.stringify(where || {}));

let seeded = false;

async function main() {
  const server = new ParseServer({
    appId: APP_ID,
    clientKey: CLIENT_KEY,
    masterKey: MASTER_KEY,
    masterKeyIps: ['0.0.0.0/0', '::/0'],
    serverURL: SERVER_URL,
    publicServerURL: SERVER_URL,
    databaseURI: `postgres://postgres@${HOST}:${PG_PORT}/misalio`,
    appName: 'MisaLio',
    allowClientClassCreation: true,
    enforcePrivateUsers: false,
    fileUpload: { enableForAuthenticatedUser: true, enableForAnonymousUser: false, enableForPublic: false },
    filesAdapter: new FSFilesAdapter(),
    logsFolder: path.join(STATE, 'logs'),
    verifyUserEmails: false,
    // Like the hosted backend: a reset for an address without a user fails (205) instead of a silent 200.
    passwordPolicy: { resetPasswordSuccessOnInvalidEmail: false },
    emailAdapter: path.join(__dirname, 'mail.js'),
    push: { adapter: require('./push.js') },
  });
  await server.start();

  const app = express();
  // Until the firmware is seeded, health answers 503 so that parse-stub.sh keeps waiting.
  app.get('/parse/health', (req, res, next) =>
    seeded ? next() : res.status(503).json({ status: 'seeding' }));
  // The hosted backend let the app push with its client key; Parse Server wants the master key.
  // A push carrying the app's client key gets the master key.
  app.post('/parse/push', (req, res, next) => {
    if (req.get('X-Parse-Application-Id') === APP_ID && req.get('X-Parse-Client-Key') === CLIENT_KEY) {
      req.headers['x-parse-master-key'] = MASTER_KEY;
    }
    next();
  });
  app.use('/parse', server.app);
  await new Promise((resolve, reject) => app.listen(PORT, HOST, resolve).on('error', reject));
  console.log(`parse-server stand-in listening on ${SERVER_URL}, state in ${STATE}`);
  await seedFirmware();
  seeded = true;
  console.log('firmware seeded');
}

// --- Seeding: exactly one OAD with isLatestVersion true, firmwareVersion "2.0.0", imageA and imageB.

// A small OAD image: 16-byte header, then data in whole 16-byte blocks.
// Header: 0-1 CRC16 (CCITT, over bytes 4..end, little-endian), 2-3 0xFFFF, 4-5 version (LE,
// bit 0 = slot: A even, B odd), 6-7 length in 4-byte words (LE), 8-11 user id "AAAA"/"BBBB",
// 12-15 0xFF.
function makeImage(slot, size = 1024) {
  const b = Buffer.alloc(size);
  const isB = slot === 'B';
  b.writeUInt16LE(0xffff, 2);
  b.writeUInt16LE((1 << 1) | (isB ? 1 : 0), 4);
  b.writeUInt16LE(size / 4, 6);
  b.write(isB ? 'BBBB' : 'AAAA', 8, 'ascii');
  b.fill(0xff, 12, 16);
  const seed = isB ? 0x5a : 0x11;
  for (let i = 16; i < size; i++) b[i] = (i * 7 + seed + (i >> 4)) & 0xff;
  let crc = 0xffff;
  for (let i = 4; i < size; i++) {
    crc ^= b[i] << 8;
    for (let k = 0; k < 8; k++) crc = crc & 0x8000 ? ((crc << 1) ^ 0x1021) & 0xffff : (crc << 1) & 0xffff;
  }
  b.writeUInt16LE(crc, 0);
  return b;
}

async function rest(method, p, body, contentType = 'application/json') {
  const res = await fetch(SERVER_URL + p, {
    method,
    headers: { 'X-Parse-Application-Id': APP_ID, 'X-Parse-Master-Key': MASTER_KEY, 'Content-Type': contentType },
    body: body === undefined ? undefined : (Buffer.isBuffer(body) ? body : JSON.stringify(body)),
  });
  const json = await res.json();
  if (!res.ok) throw new Error(`${method} ${p}: ${res.status} ${JSON.stringify(json)}`);
  return json;
}

async function seedFirmware() {
  const where = encodeURIComponent(JSON.stringify({ isLatestVersion: true }));
  const { results } = await rest('GET', `/classes/OAD?where=${where}`);
  if (results.length === 1 && results[0].firmwareVersion === '2.0.0' && results[0].imageA && results[0].imageB) {
    return;
  }
  for (const old of results) await rest('PUT', `/classes/OAD/${old.objectId}`, { isLatestVersion: false });
  const a = await rest('POST', '/files/imageA.bin', makeImage('A'), 'application/octet-stream');
  const b = await rest('POST', '/files/imageB.bin', makeImage('B'), 'application/octet-stream');
  await rest('POST', '/classes/OAD', {
    isLatestVersion: true,
    firmwareVersion: '2.0.0',
    imageA: { __type: 'File', name: a.name, url: a.url },
    imageB: { __type: 'File', name: b.name, url: b.url },
  });
}

main().catch(err => {
  console.error(err);
  process.exit(1);
});
