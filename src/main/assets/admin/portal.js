// Admin page: lists the account's devices and renames or revokes one. Every request goes through
// the app's bridge, AdminBridge.request(id, path, body); the app answers with
// window.adminReply(id, "<json>"), where json is {"ok":true,"data":...} or {"ok":false,"error":"..."}.
'use strict';
(function () {
  var nextId = 1;
  var waiting = {};

  function request(path, body, done) {
    var id = String(nextId++);
    waiting[id] = done;
    window.AdminBridge.request(id, path, body === null ? 'null' : JSON.stringify(body));
  }

  window.adminReply = function (id, text) {
    var done = waiting[id];
    delete waiting[id];
    if (done) done(JSON.parse(text));
  };

  function setStatus(text) {
    document.getElementById('status').textContent = text;
  }

  function element(tag, text) {
    var node = document.createElement(tag);
    if (text) node.textContent = text;
    return node;
  }

  function button(text, action) {
    var node = element('button', text);
    node.type = 'button';
    node.addEventListener('click', action);
    return node;
  }

  function afterChange(reply) {
    if (reply.ok) load(); else setStatus(reply.error);
  }

  function row(device) {
    var item = element('li');
    var role = device.role === 'target' ? '遥应' : '遥指';
    item.appendChild(element('div', device.name + '（' + role + (device.online ? '，在线' : '，离线') + '）'));
    var name = element('input');
    name.value = device.name;
    item.appendChild(name);
    item.appendChild(button('重命名', function () {
      request('account/management/devices/rename', {device: device.id, name: name.value}, afterChange);
    }));
    item.appendChild(button('撤销', function () {
      if (window.confirm('撤销「' + device.name + '」后，该设备需要重新申请激活。确定撤销吗？')) {
        request('account/management/devices/revoke', {device: device.id}, afterChange);
      }
    }));
    return item;
  }

  function load() {
    request('account/management/devices', null, function (reply) {
      if (!reply.ok) {
        setStatus(reply.error);
        return;
      }
      var list = document.getElementById('devices');
      var devices = reply.data.devices || [];
      list.textContent = '';
      devices.forEach(function (device) { list.appendChild(row(device)); });
      setStatus(devices.length ? '共 ' + devices.length + ' 台设备' : '此账号还没有设备');
    });
  }

  // The app calls this when the account's devices change.
  window.refreshAdmin = load;
  load();
})();
