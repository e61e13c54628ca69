// STAND-IN BACKEND for LiftPlus: the hosted Parse service the app was written for no longer
// exists, so the served parse-server does its work here, on PostgreSQL, mounted at /1. The same
// server answers the app-info JSON (stubs/app-info.json, read anew on each request), loads the
// exercise catalog (src/main/data/exercises.csv) into Exercise when that class is empty, and
// sends mail through an adapter that appends each mail, one JSON line, to MAIL_FILE.
const express = require('express');
const fs = require('fs');
const path = require('path');
const { ParseServer } = require('parse-server');

const port = Number(process.env.PORT || 1337);
const serverURL = `http://127.0.0.1:${port}/1`;
const appId = process.env.APP_ID || 'liftplus';
const masterKey = process.env.MASTER_KEY || 'liftplus-master-key';
const mailFile = process.env.MAIL_FILE || path.join(__dirname, 'mail.jsonl');
const appInfoFile = path.join(__dirname, '..', 'app-info.json');
const catalogFile = path.join(__dirname, '..', '..', 'src', 'main', 'data', 'exercises.csv');

const mailAdapter = {
  sendMail({ to, subject, text }) {
    fs.appendFileSync(mailFile, JSON.stringify({ to, subject, text }) + '\n');
    return Promise.resolve();
  },
};

async function loadCatalog() {
  const headers = {
    'X-Parse-Application-Id': appId,
    'X-Parse-Master-Key': masterKey,
    'Content-Type': 'application/json',
  };
  const found = await fetch(`${serverURL}/classes/Exercise?count=1&limit=0`, { headers });
  if ((await found.json()).count > 0) {
    return;
  }
  const rows = fs.readFileSync(catalogFile, 'utf8').trim().split('\n').slice(1);
  const requests = rows.map((row) => {
    const [name, type, equipment] = row.split(',');
    return {
      method: 'POST',
      path: '/1/classes/Exercise',
      body: { name, type: Number(type), equipment: Number(equipment) },
    };
  });
  const saved = await fetch(`${serverURL}/batch`, { method: 'POST', headers, body: JSON.stringify({ requests }) });
  if (!saved.ok) {
    throw new Error(`loading the exercise catalog failed: ${await saved.text()}`);
  }
  console.log(`loaded ${rows.length} exercises`);
}

async function main() {
  const server = new ParseServer({
    databaseURI: process.env.DATABASE_URI || 'postgres://liftplus@127.0.0.1:5433/liftplus',
    appId,
    masterKey,
    clientKey: process.env.CLIENT_KEY || 'liftplus-client-key',
    serverURL,
    publicServerURL: serverURL,
    appName: 'LiftPlus',
    emailAdapter: mailAdapter,
    allowClientClassCreation: true,
  });
  await server.start();

  const app = express();
  app.use('/1', server.app);
  app.get('/app-info.json', (req, res) => {
    res.type('json').send(fs.readFileSync(appInfoFile, 'utf8'));
  });
  await new Promise((resolve) => app.listen(port, '127.0.0.1', resolve));
  await loadCatalog();
  console.log(`parse-server ready on ${serverURL}`);
}

main().catch((error) => {
  console.error(error);
  process.exit(1);
});
