// Stand-in for the hosted Parse backend's push delivery: nothing reaches a phone; each push is
// appended as one JSON line to <state>/pushes.jsonl (channels or where, data, and the installations
// it reached) and reported to Parse Server as sent.
'use strict';
const fs = require('fs');
const path = require('path');

const STATE = path.resolve(process.env.PARSE_STUB_STATE || '/tmp/misalio-parse-state');
const PUSHES = path.join(STATE, 'pushes.jsonl');

// Parse Server 7.5.4's PushAdapter interface: getValidPushTypes() and
// send(body, installations, pushStatusId) resolving to one result per installation.
module.exports = {
  getValidPushTypes() {
    return ['android', 'ios'];
  },
  send(body, installations, pushStatusId) {
    const line = {
      time: new Date().toISOString(),
      pushStatus: pushStatusId,
      channels: body.channels,
      where: body.where,
      data: body.data,
      installations: installations.map(i => ({
        objectId: i.objectId,
        installationId: i.installationId,
        deviceType: i.deviceType,
        channels: i.channels || [],
      })),
    };
    fs.appendFileSync(PUSHES, JSON.stringify(line) + '\n');
    return Promise.resolve(installations.map(i => ({
      transmitted: true,
      device: { deviceType: i.deviceType, deviceToken: i.deviceToken },
    })));
  },
};
