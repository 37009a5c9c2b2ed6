// Ponte entre as páginas do servidor e o app. Roda dentro do wrapper de MainActivity.injectJs,
// que define CSS, e pode rodar duas vezes na mesma página.
if (!document.getElementById('mtv-compact')) {
  var style = document.createElement('style');
  style.id = 'mtv-compact';
  style.textContent = CSS;
  (document.head || document.documentElement).appendChild(style);
}
// Uma fonte do <video id="wp-video"> que seja o play-proxy.php do próprio servidor vai para o
// player nativo em vez de tocar na página.
if (window.MegaTVNative && !window.__mtvBridge) {
  window.__mtvBridge = true;
  var toNative = function (v, src) {
    if (v.id !== 'wp-video' || src == null) return false;
    var u;
    try { u = new URL(String(src), location.href); } catch (e) { return false; }
    if (u.host !== location.host || !/\/play-proxy\.php$/.test(u.pathname)) return false;
    MegaTVNative.play(u.href, v.getAttribute('title') || document.title, v.hasAttribute('data-resume'));
    return true;
  };
  var media = HTMLMediaElement.prototype, src = Object.getOwnPropertyDescriptor(media, 'src');
  Object.defineProperty(media, 'src', {
    configurable: true, enumerable: true, get: src.get,
    set: function (s) { if (!toNative(this, s)) src.set.call(this, s); }
  });
  var setAttr = Element.prototype.setAttribute;
  Element.prototype.setAttribute = function (name, value) {
    if (String(name).toLowerCase() === 'src' && toNative(this, value)) return;
    return setAttr.apply(this, arguments);
  };
}
