"""Discovery probe: reads the state of Cytoscape through CyREST at the start of a chat and prints
one JSON object for SessionState.fromDiscoveryProbe (AgentOrchestrator runs it as a snippet).

Standard library only. CyREST base: CYCHAT_BASE_URL, else http://127.0.0.1:1234/v1.
When CyREST cannot be reached the object carries an "error" key and empty lists.
"""

import datetime
import json
import os
import urllib.parse
import urllib.request

_TIMEOUT_SEC = 3


def _base_url():
    return (os.environ.get("CYCHAT_BASE_URL") or "http://127.0.0.1:1234/v1").strip().rstrip("/")


def _get(base, path):
    req = urllib.request.Request(base + path, headers={"Accept": "application/json"})
    with urllib.request.urlopen(req, timeout=_TIMEOUT_SEC) as resp:
        return json.loads(resp.read().decode("utf-8"))


def _try_get(base, path, default):
    # A path the CyREST in use does not answer leaves its part of the result empty.
    try:
        return _get(base, path)
    except Exception:
        return default


def _names(value):
    # CyREST lists come as plain strings or as objects with a "name"/"title".
    out = []
    for item in value if isinstance(value, list) else []:
        if isinstance(item, dict):
            item = item.get("name", item.get("title"))
        if item is not None:
            out.append(str(item))
    return out


def _count(base, path):
    value = _try_get(base, path, {})
    return value.get("count", 0) if isinstance(value, dict) else 0


def _installed_apps(base):
    try:
        req = urllib.request.Request(
            base + "/commands/" + urllib.parse.quote("apps/list installed"),
            data=b"{}", method="POST",
            headers={"Content-Type": "application/json", "Accept": "application/json"})
        with urllib.request.urlopen(req, timeout=_TIMEOUT_SEC) as resp:
            data = json.loads(resp.read().decode("utf-8")).get("data")
    except Exception:
        return []
    return [str(app.get("appName")) for app in data if isinstance(app, dict) and app.get("appName")] \
        if isinstance(data, list) else []


def probe():
    base = _base_url()
    result = {
        "captured_at": datetime.datetime.now(datetime.timezone.utc).isoformat(),
        "current_network": None,
        "current_network_suid": None,
        "current_view_suids": [],
        "networks": [],
        "network_suids": {},
        "node_count": 0,
        "edge_count": 0,
        "node_columns": [],
        "layouts": [],
        "styles": [],
        "installed_apps": [],
    }
    try:
        _get(base, "/version")
    except Exception as e:
        result["error"] = "CyREST not reachable at %s: %s" % (base, e)
        return result

    for entry in _try_get(base, "/networks.names", []):
        if isinstance(entry, dict) and entry.get("name") is not None:
            name = str(entry["name"])
            result["networks"].append(name)
            if entry.get("SUID") is not None:
                result["network_suids"][name] = entry["SUID"]

    current = _try_get(base, "/networks/currentNetwork", {})
    data = current.get("data") if isinstance(current, dict) else None
    suid = data.get("networkSUID") if isinstance(data, dict) else None
    if suid is not None:
        result["current_network_suid"] = suid
        names = [n for n, s in result["network_suids"].items() if s == suid]
        result["current_network"] = names[0] if names else str(suid)
        net = "/networks/%s" % suid
        result["node_count"] = _count(base, net + "/nodes/count")
        result["edge_count"] = _count(base, net + "/edges/count")
        views = _try_get(base, net + "/views", [])
        result["current_view_suids"] = views if isinstance(views, list) else []
        result["node_columns"] = _names(_try_get(base, net + "/tables/defaultnode/columns", []))

    result["layouts"] = _names(_try_get(base, "/apply/layouts", []))
    result["styles"] = _names(_try_get(base, "/apply/styles", []))
    result["installed_apps"] = _installed_apps(base)
    return result


print(json.dumps(probe()))
