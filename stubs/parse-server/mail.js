// Stand-in for the hosted Parse backend's mail delivery: instead of sending mail, each message is
// appended as one JSON line {to, subject, text} to <state>/mails.jsonl, where tests can read it.
'use strict';
const fs = require('fs');
const path = require('path');

const STATE = path.resolve(process.env.PARSE_STUB_STATE || '/tmp/misalio-parse-state');
const MAILS = path.join(STATE, 'mails.jsonl');

function write(mail) {
  fs.appendFileSync(MAILS, JSON.stringify({ to: mail.to, subject: mail.subject, text: mail.text }) + '\n');
  return Promise.resolve();
}

// Parse Server 7.5.4's MailAdapter interface: sendMail({to, subject, text}) is required;
// sendPasswordResetEmail({link, appName, user}) is optional (e-mail verification is off).
module.exports = {
  sendMail: write,
  sendPasswordResetEmail({ link, appName, user }) {
    const username = user.get('username');
    return write({
      to: user.get('email') || username,
      subject: 'Password Reset for ' + appName,
      text: 'Hi,\n\nYou requested to reset your password for ' + appName +
        (username ? " (your username is '" + username + "')" : '') +
        '.\n\nClick here to reset it:\n' + link,
    });
  },
};
