/*
 * Builds JavaScript source strings that a host evaluates inside a web page to recognise and drive
 * the login pages of a few court portals. Each builder embeds the URL it expects, and every script
 * first compares location.href with it, so a page that has moved on yields null or a 'stale'
 * result. inspect classifies the page, openMiba clicks a single broker link, and submitMiba fills
 * and submits a form. inspect and submitMiba both splice in formSelection's expression, which
 * calls a visible function it does not define, so each declares visible before that splice. The
 * scripts return JSON strings, except formSelection's bare object or null.
 */
package ar.com.pelbefen.app;

import org.json.JSONObject;

/**
 * Holds no state and only static builders; scope, url, user and password reach the script through
 * JSONObject.quote, so each becomes a quoted string literal, while the boolean miba is
 * concatenated as the bare word true or false.
 */
final class CourtAutoLoginProviderScripts {
    /**
     * Private so the class cannot be instantiated; callers in the package use the static builders
     * directly.
     */
    private CourtAutoLoginProviderScripts() {}

    // Returns a script expression that evaluates to the login form parts {f,u,p,b} or null.
    // It relies on a "visible" helper defined by the enclosing script.
    static String formSelection(String scope, String url, boolean miba) {
        // The miba branch accepts only realm 'eje' on the fixed host and path with exactly one
        // client_id, and requires exactly one form, user input and password input in the whole
        // document, with exact ids, names and types, one submit button, POST and a fixed action.
        // Otherwise the host must be in the realm's list; an unknown realm gets an empty list and
        // yields null. The button is chosen by label: with 'Ingresar' and 'Cancelar' the named one
        // wins; with two unlabelled buttons the result is null. The user field is the single name,
        // id or autocomplete match, else the sole candidate. A thrown error yields null.
        return "(function(){try{if(location.href!==" + JSONObject.quote(url) + ")return null;"
                + "var realm=" + JSONObject.quote(scope) + ",miba=" + miba + ","
                + "c=new URL(location.href);var safe=u=>u.protocol==='https:'&&!u.port&&!u.username&&!u.password;"
                + "var hosts=realm==='pjn'?['portalpjn.pjn.gov.ar','sso.pjn.gov.ar','sso2.pjn.gov.ar','scw.pjn.gov.ar']:realm==='mev'?['mev.scba.gov.ar']:"
                + "realm==='eje'?['eje.juscaba.gob.ar']:realm==='scba-notificaciones'?['notificaciones.scba.gov.ar']:[];"
                + "if(!safe(c))return null;if(miba){"
                + "if(realm!=='eje'||c.hostname!=='login.buenosaires.gob.ar'||c.hash||!/^\\/auth\\/realms\\/mail\\/(?:protocol\\/openid-connect\\/auth|login-actions\\/authenticate)$/.test(c.pathname)"
                + "||c.searchParams.getAll('client_id').length!==1||c.searchParams.get('client_id')!=='mail-idp')return null;"
                + "var fs=document.querySelectorAll('form#kc-form-login-mail'),us=Array.from(document.querySelectorAll('input[name=email],input[name=username],input[type=email]')),ps=Array.from(document.querySelectorAll('input[type=password],input[name=password]'));"
                + "if(fs.length!==1||us.length!==1||ps.length!==1)return null;var f=fs[0],u=us[0],p=ps[0],bs=Array.from(f.elements).filter(n=>n.type==='submit');"
                + "if(!visible(f)||!visible(u)||!visible(p)||u.id!=='email'||u.name!=='email'||u.type!=='text'||p.id!=='password-text-field'||p.name!=='password'||p.type!=='password'||u.form!==f||p.form!==f||!f.contains(u)||!f.contains(p)||bs.length!==1)return null;"
                + "var b=bs[0];if(b.id!=='login'||b.tagName!=='BUTTON'||b.form!==f||!f.contains(b)||!visible(b)||b.hasAttribute('formaction')||b.hasAttribute('formmethod')||b.hasAttribute('formtarget')||!['','_self'].includes(f.getAttribute('target')||'')||String(f.method).toLowerCase()!=='post')return null;"
                + "var a=new URL(f.action,location.href);if(!safe(a)||a.hash||a.hostname!=='login.buenosaires.gob.ar'||a.pathname!=='/auth/realms/mail/login-actions/authenticate'||a.searchParams.getAll('client_id').length!==1||a.searchParams.get('client_id')!=='mail-idp')return null;"
                + "return {f:f,u:u,p:p,b:b};}"
                + "if(!hosts.includes(c.hostname))return null;var ps=Array.from(document.querySelectorAll('input[type=password]')).filter(visible);if(ps.length!==1||!ps[0].form)return null;"
                + "var p=ps[0],f=p.form;if(!visible(f)||!f.contains(p))return null;"
                + "var bs=Array.from(f.querySelectorAll('button[type=submit],input[type=submit],button:not([type]),button[type=button],input[type=button]')).filter(n=>visible(n)&&n.form===f);"
                + "var named=bs.filter(n=>/^(?:ingresar|iniciar sesi[o\u00f3]n|entrar|acceder|login|log in|sign in|aceptar)$/i.test(String(n.textContent||n.value||n.id||'').replace(/\\s+/g,' ').trim()));"
                + "var b=named.length===1?named[0]:named.length===0&&bs.length===1&&String(bs[0].type||'submit').toLowerCase()==='submit'?bs[0]:null;"
                + "if(!b)return null;var action=b.hasAttribute('formaction')?b.formAction:f.action,method=b.hasAttribute('formmethod')?b.formMethod:f.method;"
                + "if(String(method||'get').toLowerCase()!=='post')return null;var a=new URL(action||location.href,location.href);if(!safe(a)||!hosts.includes(a.hostname))return null;"
                + "if(realm==='eje'&&(!/^\\/auth\\/realms\\/IOL-CABA\\/(?:protocol\\/openid-connect\\/auth|login-actions\\/authenticate)$/.test(c.pathname)||f.id!=='kc-form-login'||a.pathname!=='/auth/realms/IOL-CABA/login-actions/authenticate'||a.hostname!==c.hostname||a.searchParams.getAll('client_id').length!==1||a.searchParams.get('client_id')!=='iol-ui'||b.tagName!=='BUTTON'||b.type!=='submit'||b.hasAttribute('formaction')||b.hasAttribute('formmethod')||b.hasAttribute('formtarget')||!['','_self'].includes(f.getAttribute('target')||'')))return null;"
                + "var candidates=Array.from(f.querySelectorAll('input:not([type=hidden]):not([type=password]):not([type=checkbox]):not([type=radio]):not([type=submit]):not([type=button])')).filter(n=>visible(n)&&n.form===f);"
                + "var users=candidates.filter(n=>/user|usuario|email|cuit|cuil|login|domicilio/i.test((n.name||'')+' '+(n.id||'')+' '+(n.autocomplete||'')));"
                + "var u=users.length===1?users[0]:users.length===0&&candidates.length===1?candidates[0]:null;if(!u)return null;"
                + "if(realm==='eje'&&(u.id!=='username'||u.name!=='username'||u.type!=='text'||p.id!=='password'||p.name!=='password'||document.querySelectorAll('input[name=username]').length!==1||document.querySelectorAll('input[type=password]').length!==1))return null;"
                + "return {f:f,u:u,p:p,b:b};}catch(_){return null;}})()";
    }
    // Returns a script that classifies the current page and yields the result as a JSON string.
    static String inspect(String scope, String url) {
        // The checks run in order and the first match returns. visible walks at most 48 ancestors
        // and returns !a, so it is true only when the walk reaches past the root; deeper nodes
        // count as hidden. Of the captcha or OTP nodes only the first 21 are read, and a 21st
        // match counts as a challenge even if hidden. Lockout wording in up to 12 visible alerts,
        // capped at 1600 characters, also gives 'challenge'. An expired session gives the default
        // inconclusive answer. A visible password field is checked before the mev and eje
        // signed-in checks, so those states are reported only without one. A thrown error gives a
        // bare inconclusive result.
        return "(function(){try{if(location.href!==" + JSONObject.quote(url) + ")return JSON.stringify({state:'stale'});"
                + "var realm=" + JSONObject.quote(scope) + ";var text=n=>String(n&&n.textContent||'').replace(/\\s+/g,' ').trim();var visible=n=>{if(!n||n.disabled||!n.getClientRects().length)return false;"
                + "for(var a=n,d=0;a&&d<48;a=a.parentElement,d++){var s=getComputedStyle(a);if(a.hidden||a.getAttribute('aria-hidden')==='true'||s.display==='none'||s.visibility!=='visible'||Number(s.opacity)===0)return false;"
                + "if(/hidden|clip/.test(s.overflowX+' '+s.overflowY)){var r=a.getBoundingClientRect();"
                + "if((/hidden|clip/.test(s.overflowX)&&r.width<=0)||(/hidden|clip/.test(s.overflowY)&&r.height<=0))return false;}}return !a;};"
                + "var current=new URL(location.href),safe=u=>u.protocol==='https:'&&!u.port&&!u.username&&!u.password;var answer={state:'inconclusive',scope:realm,provider:'native'};"
                + "if(!safe(current))return JSON.stringify(answer);"
                + "answer.strictSurface=(realm==='eje'&&(current.hostname==='eje.juscaba.gob.ar'||current.hostname==='login.buenosaires.gob.ar'))"
                + "||(realm==='mev'&&current.hostname==='mev.scba.gov.ar'&&/^\\/POSLoguin\\.asp$/i.test(current.pathname));"
                + "if(Array.from(document.querySelectorAll('[name*=captcha i],[id*=captcha i],iframe[src*=recaptcha],iframe[src*=hcaptcha],input[name=otp],input[autocomplete=one-time-code]')).slice(0,21)"
                + ".some((n,i)=>i===20||visible(n)&&(n.children.length>0||Array.from(n.getClientRects()).some(r=>r.width>0&&r.height>0))))return JSON.stringify({state:'challenge'});"
                + "var errorNodes=Array.from(document.querySelectorAll('[role=alert],.alert-error,.alert-danger,.validation-summary-errors')).slice(0,12).filter(visible);var errors=errorNodes.map(text).join(' ').slice(0,1600);"
                + "if(/bloquead|demasiados intentos|too many|locked/i.test(errors))return JSON.stringify({state:'challenge'});"
                + "if(/sesi[o\u00f3]n.{0,60}(?:expir|caduc|venc)|session.{0,40}(?:expired|timeout)/i.test(errors))return JSON.stringify(answer);"
                + "if(realm==='mev'&&current.hostname==='mev.scba.gov.ar'&&/^\\/(?:POSLoguin|loguin)\\.asp$/i.test(current.pathname)"
                + "&&(!current.search||/^\\/loguin\\.asp$/i.test(current.pathname)&&current.search==='?familiadepto=')&&!current.hash){"
                + "var rejected=/^(?:usuario\\s+no\\s+(?:(?:est[a\u00e1]|se\\s+encuentra)\\s+)?registrado|(?:usuario(?:\\s+(?:o|y(?:\\/o)?)\\s+contrase[n\u00f1]a)?|contrase[n\u00f1]a|credenciales)\\s+(?:incorrect[oa]s?|inv[a\u00e1]lid[oa]s?))\\s*[.!]?$/i;"
                + "if(errorNodes.some(n=>{if(/^(?:BODY|HTML)$/.test(n.tagName)||n.closest('footer,nav,aside,[role=contentinfo],a,button,[role=link],[role=button]'))return false;"
                + "var walker=document.createTreeWalker(n,1),children=[n],child;while((child=walker.nextNode())){if(children.length===13)return false;children.push(child);}"
                + "if(children.some(c=>!visible(c)||/^(?:A|BUTTON|INPUT|SELECT|TEXTAREA|IFRAME|SCRIPT|STYLE)$/.test(c.tagName)))return false;return rejected.test(text(n));}))return JSON.stringify({state:'rejected',provider:'native'});}"
                + "if(realm==='scba-notificaciones'&&current.hostname==='notificaciones.scba.gov.ar'&&/^\\/InterfazBootstrap\\//i.test(current.pathname)){"
                + "var users=Array.from(document.querySelectorAll('h6 strong#usuario')).filter(n=>visible(n)&&text(n).length>0&&text(n).length<=320&&/^Usuario Conectado\\s*:/i.test(text(n.parentElement)));"
                + "var exits=Array.from(document.querySelectorAll('a#cerrar-sesion[href]')).filter(n=>{if(!visible(n)||!/^Cerrar sesi[o\u00f3]n$/i.test(text(n)))return false;"
                + "try{var u=new URL(n.getAttribute('href'),location.href);return safe(u)&&u.hostname===current.hostname&&u.pathname==='/desconectar.aspx'&&!u.search&&!u.hash;}catch(_){return false;}});"
                + "if(users.length===1&&exits.length===1)return JSON.stringify({state:'authenticated',scope:'scba-notificaciones'});}"
                + "var nativeEje=realm==='eje'&&current.hostname==='eje.juscaba.gob.ar'&&/^\\/auth\\/realms\\/IOL-CABA\\/(?:protocol\\/openid-connect\\/auth|login-actions\\/authenticate)$/.test(current.pathname);"
                + "if(nativeEje&&Array.from(document.querySelectorAll('p.alert.alert-error > span.kc-feedback-text')).slice(0,5).filter(visible)"
                + ".some(n=>/^Usuario o contrase[n\u00f1]a incorrectos\\.?$/i.test(text(n))))"
                + "return JSON.stringify({state:'rejected',provider:'native',nativeRejection:true});"
                + "var passwords=Array.from(document.querySelectorAll('input[type=password]')).filter(visible);if(passwords.length){"
                + "var selected=" + formSelection(scope, url, url != null && url.startsWith("https://login.buenosaires.gob.ar/")) + ";answer.strictSurface=true;"
                + "return JSON.stringify(selected?{state:'form',provider:current.hostname==='login.buenosaires.gob.ar'?'miba':'native'}:answer);}"
                + "if(realm==='mev'&&current.hostname==='mev.scba.gov.ar'&&/^\\/POSLoguin\\.asp$/i.test(current.pathname)&&!current.search&&!current.hash){"
                + "var identities=Array.from(document.querySelectorAll('td,span,font')).slice(0,160).filter(n=>visible(n)&&!n.querySelector('td,span,font,input')&&/^Usuario\\s*MEV\\s*:\\s*\\S+/i.test(text(n)));"
                + "var logout=Array.from(document.querySelectorAll('a[href]')).slice(0,30).filter(n=>{if(!visible(n)||!/^Desconectarse$/i.test(text(n)))return false;"
                + "try{var u=new URL(n.getAttribute('href'),location.href);return safe(u)&&u.hostname==='mev.scba.gov.ar'&&/^\\/loguin\\.asp$/i.test(u.pathname)&&!u.search&&!u.hash;}catch(_){return false;}});"
                + "if(identities.length===1&&logout.length===1&&['select#DtoJudElegido','input#TipoF1','input#TipoF2'].every(s=>{var ns=document.querySelectorAll(s);return ns.length===1&&visible(ns[0]);}))"
                + "return JSON.stringify({state:'authenticated',scope:'mev',provider:'native',providerEvidence:true,mevLogoutToLogin:true});}"
                + "if(realm==='eje'&&current.hostname==='eje.juscaba.gob.ar'&&/^\\/iol-ui\\/u\\//.test(current.pathname)){"
                + "var heads=document.querySelectorAll('iol-encabezado#topFixed');var users=Array.from(document.querySelectorAll('iol-encabezado#topFixed button#dropdownMenuButton1[aria-label=usuario][aria-haspopup=true][data-toggle=dropdown]')).filter(visible);"
                + "if(heads.length===1&&users.length===1&&users[0].parentElement.tagName==='DIV'){var menus=users[0].parentElement.querySelectorAll(':scope > div.dropdown-menu');"
                + "var labels=menus.length===1?Array.from(menus[0].querySelectorAll('a,button')).slice(0,12).map(text):[];var nav=Array.from(document.querySelectorAll('div.text-center.mg-secciones button.btn.btn-link.seccIconColor')).slice(0,12).filter(visible)"
                + ".filter(n=>n.querySelector('i.material-icons[aria-hidden=true]')).map(n=>text(n.querySelector('span')));if(labels.some(t=>/^Mi cuenta$/i.test(t))&&labels.some(t=>/^Cerrar sesi[o\u00f3]n$/i.test(t))"
                + "&&nav.some(t=>/^Gesti[o\u00f3]n judicial de causas$/i.test(t))&&nav.some(t=>/^(?:Agenda judicial|Zonas de notificaci[o\u00f3]n)$/i.test(t)))return JSON.stringify({state:'authenticated',scope:'eje',providerEvidence:true});}}"
                + "return JSON.stringify(answer);}catch(_){return JSON.stringify({state:'inconclusive'});}})()";
    }
    // Returns a script that clicks the MIBA login link on the EJE login page if it is the expected one.
    static String openMiba(String url) {
        // Checks that the current page is on the expected host and login path, then requires
        // exactly one matching link with an href. Unlike the visible helper, the ancestor walk
        // here has no depth limit and does not test disabled or overflow clipping; the link must
        // still have client rects. Its href, resolved against the page, must be https with no
        // port, credentials or hash, stay on the same host, use the fixed broker path, carry
        // exactly one client_id equal to 'iol-ui', and open in the same tab. Any mismatch or
        // thrown error yields 'manual'; only after n.click() does it return 'navigating'.
        return "(function(){try{if(location.href!==" + JSONObject.quote(url) + ")return JSON.stringify({state:'stale'});"
                + "var c=new URL(location.href);if(c.protocol!=='https:'||c.hostname!=='eje.juscaba.gob.ar'||c.port||c.username||c.password||!/^\\/auth\\/realms\\/IOL-CABA\\/(?:protocol\\/openid-connect\\/auth|login-actions\\/authenticate)$/.test(c.pathname))"
                + "return JSON.stringify({state:'manual'});var ns=document.querySelectorAll('a#zocial-miba[href]');if(ns.length!==1)return JSON.stringify({state:'manual'});"
                + "var n=ns[0],u=new URL(n.getAttribute('href'),location.href);for(var e=n;e;e=e.parentElement){var s=getComputedStyle(e);"
                + "if(e.hidden||e.getAttribute('aria-hidden')==='true'||s.display==='none'||s.visibility!=='visible'||Number(s.opacity)===0)return JSON.stringify({state:'manual'});}"
                + "if(!n.getClientRects().length||u.protocol!=='https:'||u.port||u.username||u.password||u.hash||u.hostname!==c.hostname"
                + "||u.pathname!=='/auth/realms/IOL-CABA/broker/miba/login'||u.searchParams.getAll('client_id').length!==1||u.searchParams.get('client_id')!=='iol-ui'"
                + "||!['','_self'].includes(n.getAttribute('target')||''))return JSON.stringify({state:'manual'});n.click();"
                + "return JSON.stringify({state:'navigating'});}catch(_){return JSON.stringify({state:'manual'});}})()";
    }

    // Returns a script that fills in and submits the MIBA login form with the given credentials.
    static String submitMiba(String url, String user, String password) {
        // Here safe also rejects a hash and any other host, so the page check is stricter than in
        // formSelection. The visible helper matches inspect's and is declared before the spliced
        // expression that needs it. Unlike inspect, every captcha or OTP match is tested for
        // visibility, with no cap on the count. A user field that already holds the same user is
        // accepted, but a different user or any text in the password field gives 'manual', so
        // typed input is never overwritten. Values go through the prototype's value setter, not
        // one the element redefines, followed by bubbling input and change events. 'submitted' is
        // returned right after the click, before any response arrives.
        return "(function(){try{if(location.href!==" + JSONObject.quote(url) + ")return JSON.stringify({state:'stale'});"
                + "var c=new URL(location.href),safe=u=>u.protocol==='https:'&&!u.port&&!u.username&&!u.password&&!u.hash&&u.hostname==='login.buenosaires.gob.ar';"
                + "if(!safe(c)||!/^\\/auth\\/realms\\/mail\\/(?:protocol\\/openid-connect\\/auth|login-actions\\/authenticate)$/.test(c.pathname)"
                + "||c.searchParams.getAll('client_id').length!==1||c.searchParams.get('client_id')!=='mail-idp')return JSON.stringify({state:'manual'});"
                + "var visible=n=>{if(!n||n.disabled||!n.getClientRects().length)return false;for(var a=n,d=0;a&&d<48;a=a.parentElement,d++){var s=getComputedStyle(a);"
                + "if(a.hidden||a.getAttribute('aria-hidden')==='true'||s.display==='none'||s.visibility!=='visible'||Number(s.opacity)===0)return false;"
                + "if(/hidden|clip/.test(s.overflowX+' '+s.overflowY)){var r=a.getBoundingClientRect();if((/hidden|clip/.test(s.overflowX)&&r.width<=0)||(/hidden|clip/.test(s.overflowY)&&r.height<=0))return false;}}return !a;};"
                + "if(Array.from(document.querySelectorAll('[name*=captcha i],[id*=captcha i],iframe[src*=recaptcha],iframe[src*=hcaptcha],input[name=otp],input[autocomplete=one-time-code]'))"
                + ".some(visible))return JSON.stringify({state:'challenge'});"
                + "var selected=" + formSelection("eje", url, true) + ";"
                + "if(!selected)return JSON.stringify({state:'manual'});var f=selected.f,u=selected.u,p=selected.p,b=selected.b;"
                + "if((String(u.value||'')&&String(u.value)!==" + JSONObject.quote(user) + ")||String(p.value||''))return JSON.stringify({state:'manual'});"
                + "var set=(n,v)=>{Object.getOwnPropertyDescriptor(HTMLInputElement.prototype,'value').set.call(n,v);n.dispatchEvent(new Event('input',{bubbles:true}));n.dispatchEvent(new Event('change',{bubbles:true}));};"
                + "set(u," + JSONObject.quote(user) + ");set(p," + JSONObject.quote(password) + ");b.click();return JSON.stringify({state:'submitted'});}catch(_){return JSON.stringify({state:'manual'});}})()";
    }
}
