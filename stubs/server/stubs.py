#!/usr/bin/env python3
"""Stand-ins for the three outside services the app and its tracking library call; stubs/start.sh
runs this file (Python 3 standard library only, state in memory, bound to 127.0.0.1).

- Rider backend (a plain stand-in for the dispatch server at Constants.BASE_URL, http :8080 /api/):
  every request is {"method":..., "data":{...}} (JSON body, a form field, or the multipart part
  "request"), answered {"STATUS":"OK"|"ERROR","MSG":...} plus the fields each caller reads. Drivers
  and cabs come from seed.json. The STUB_* methods are the passenger side and the tests' hooks.
- Tracking server (a small working replacement for the tracking API on app.tracker.example,
  app.dranetec.io and app.tracking.example, https :443 /api/v1/): trips, lite trips, tasks, shifts,
  sdkcontrols, gps/bulk; 404 for an unknown id. /stub/... paths are the tests' hooks.
- Directions (a small working replacement for the directions service IOUtils.makeURL points at,
  https :443 /maps/api/directions/json): an L-shaped route between origin and destination.
"""
import email.parser, json, math, os, re, ssl, threading, uuid
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
RUN = os.path.normpath(os.path.join(HERE, '..', 'run'))
SEED = json.load(open(os.path.join(HERE, 'seed.json')))
FARE = SEED['fare']
LOCK = threading.RLock()
PASSENGER = ['passenger_name', 'passenger_phone', 'passenger_ratings', 'pick_point', 'ETA_time',
             'ETA_distance', 'trip_id', 'pickup_task_id', 'drop_task_id', 'trip_type', 'pay_by',
             'pod_req', 'pickup_add', 'delivery_add', 'receiver_name', 'receiver_phone',
             'parcel_fare', 'dest_point', 'lat', 'lng', 'dest_lat', 'dest_lng', 'transaction_type']
TRIP_STATUSES = ('ACCEPT', 'REJECT', 'WAITING', 'START', 'COMPLETED', 'ABORT')


def fresh():
    return {'rider': {'drivers': {d['ID']: dict(d) for d in SEED['drivers']},
                      'cabs': {c['cab_id']: dict(c) for c in SEED['cabs']},
                      'sessions': {}, 'queue': {}, 'trips': {}, 'statuses': [], 'history': [],
                      'next_trip': 1001},
            'tracking': {'trips': {}, 'tasks': {}, 'shifts': {}, 'controls': {}, 'gps': [],
                         'last_location': {}, 'fail': {}, 'fail_status': {}}}


STATE = fresh()


# ---------- shared helpers ----------

def haversine(a, b):
    """Kilometres between two (lat, lng) pairs."""
    la1, lo1, la2, lo2 = map(math.radians, (a[0], a[1], b[0], b[1]))
    h = math.sin((la2 - la1) / 2) ** 2 + math.cos(la1) * math.cos(la2) * math.sin((lo2 - lo1) / 2) ** 2
    return 12742.0 * math.asin(math.sqrt(h))


def path_km(points):
    return sum(haversine(points[i], points[i + 1]) for i in range(len(points) - 1))


def local_now():
    return datetime.now().strftime('%Y-%m-%d %H:%M:%S')


def iso(dt=None):
    dt = dt or datetime.now(timezone.utc)
    return dt.strftime('%Y-%m-%dT%H:%M:%S.') + '%03dZ' % (dt.microsecond // 1000)


def money(x):
    return '%.2f' % x


def point(o):
    """(lat, lng) from a location in any of the shapes the clients send, else None."""
    if isinstance(o, dict):
        for a, b in (('latitude', 'longitude'), ('lat', 'lng'), ('lat', 'long')):
            if o.get(a) is not None and o.get(b) is not None:
                try:
                    return float(o[a]), float(o[b])
                except (TypeError, ValueError):
                    return None
        c = o.get('coordinates')
        if isinstance(c, list) and len(c) >= 2:
            return float(c[1]), float(c[0])
        for k in ('location', 'start_location', 'geometry'):
            if isinstance(o.get(k), dict):
                return point(o[k])
    return None


def parse_path(text):
    """'[[lat,lng],...]' (the shape the app posts) to a list of (lat, lng)."""
    if not text:
        return []
    return [(float(p[0]), float(p[1])) for p in json.loads(text)]


def read_body(h):
    if h.headers.get('Transfer-Encoding', '').lower() == 'chunked':
        out = b''
        while True:
            n = int(h.rfile.readline().split(b';')[0].strip() or b'0', 16)
            if n == 0:
                h.rfile.readline()
                return out
            out += h.rfile.read(n)
            h.rfile.readline()
    return h.rfile.read(int(h.headers.get('Content-Length') or 0))


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    logname = 'stubs.log'

    def log_message(self, fmt, *args):
        with LOCK, open(os.path.join(RUN, self.logname), 'a') as f:
            headers = getattr(self, 'headers', None)
            f.write('%s %s %s\n' % (local_now(), headers.get('Host', '') if headers else '', fmt % args))

    def send_json(self, obj, code=200):
        body = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


# ---------- rider backend ----------

def ok(msg, **fields):
    return dict(STATUS='OK', MSG=msg, **fields)


def err(msg):
    return {'STATUS': 'ERROR', 'MSG': msg}


def read_rider_request(h):
    """(method, data, files) from a JSON body, a urlencoded form or a multipart form."""
    ctype = h.headers.get('Content-Type', '')
    body = read_body(h)
    files, obj = {}, None
    if ctype.lower().startswith('multipart/form-data'):
        msg = email.parser.BytesParser().parsebytes(
            b'Content-Type: ' + ctype.encode() + b'\r\n\r\n' + body)
        for part in msg.get_payload() if msg.is_multipart() else []:
            name = part.get_param('name', header='content-disposition')
            data = part.get_payload(decode=True) or b''
            if part.get_filename() is not None:
                files[name] = {'filename': part.get_filename(), 'size': len(data), 'bytes': data}
            elif name == 'request':
                obj = json.loads(data.decode('utf-8'))
    else:
        try:
            # A JSON body, whatever Content-Type the client put on it.
            obj = json.loads(body.decode('utf-8'))
        except ValueError:
            # Else form fields: "method" and "data", or one field holding the whole JSON.
            form = {k: v[0] for k, v in parse_qs(body.decode('utf-8'), encoding='latin-1').items()}
            if 'method' in form:
                obj = {'method': form['method'], 'data': json.loads(form.get('data') or '{}')}
            for v in form.values():
                if obj is None and v.lstrip().startswith('{') and '"method"' in v:
                    obj = json.loads(v)
    if not isinstance(obj, dict) or 'method' not in obj:
        raise ValueError('no {"method":..., "data":{...}} in the request')
    return obj['method'], obj.get('data') or {}, files


def allotted(did):
    return [c['cab_id'] for c in STATE['rider']['cabs'].values() if c.get('driver_id') == did]


def login(d, files):
    R = STATE['rider']
    drv = next((x for x in R['drivers'].values() if x['driver_login'] == d.get('username')), None)
    if drv is None or drv['password'] != d.get('password'):
        return err('Invalid login id or password')
    data = {k: v for k, v in drv.items() if k != 'password'}
    data['driver_alloted_cabs'] = '{' + ','.join("'%s'" % c for c in allotted(drv['ID'])) + '}'
    if str(drv['driver_verification']) != '1':
        return ok('Account not verified', DATA=data)
    R['sessions'][drv['ID']] = {'reg_id': d.get('reg_id'), 'imei': d.get('imei'),
                                'login_time': local_now(), 'cab_id': None}
    return ok('Welcome %s' % drv['driver_login'], DATA=data)


def record_status(d, kind):
    STATE['rider']['statuses'].append(dict(d, kind=kind, time=local_now()))


def cab_selection(d, files):
    R = STATE['rider']
    did, cab_id = str(d.get('driver_id')), d.get('cab_id')
    if did not in R['sessions']:
        return err('Driver %s is not logged in' % did)
    if cab_id not in allotted(did):
        return err('Cab %s is not allotted to you' % cab_id)
    R['sessions'][did]['cab_id'] = cab_id
    R['drivers'][did]['selected_cab'] = cab_id
    R['cabs'][cab_id].update(lat=d.get('lat'), long=d.get('long'), cab_status=d.get('cab_status'),
                             reg_id=d.get('reg_id'), updated=local_now())
    record_status(d, 'CAB_SELECTION')
    return ok('Cab %s selected' % cab_id)


def up_location(d, files):
    R = STATE['rider']
    did, status = str(d.get('driver_id')), d.get('cab_status')
    session = R['sessions'].get(did)
    # A driver without a session is told to log out; the OFFLINE report that follows is taken.
    if session is None and status != 'OFFLINE':
        return err('LOGOUT')
    if d.get('cab_id') and d['cab_id'] not in allotted(did):
        return err('Cab %s is not allotted to you' % d['cab_id'])
    record_status(d, 'UP_LOCATION')
    cab = R['cabs'].get(d.get('cab_id'))
    if cab is not None:
        cab.update(lat=d.get('lat'), long=d.get('long'), cab_status=status, updated=local_now(),
                   can_deliver_parcel=d.get('can_deliver_parcel'))
    queue = R['queue'].get(did, [])
    while session is not None and status != 'OFFLINE' and queue:
        event = queue.pop(0)
        trip = R['trips'][event['trip_id']]
        if event['trip_status'] == 'CANCELLED':
            return ok('Trip cancelled by passenger', trip_status='CANCELLED', trip_id=trip['trip_id'])
        if trip['status'] == 'PENDING':
            return ok('New ride request', trip_status='PENDING',
                      **{k: trip[k] for k in PASSENGER if k in trip})
    return ok('Location updated')


def trip_of(d):
    return STATE['rider']['trips'].get(str(d.get('trip_id')))


def invoice(trip, path_text):
    points = parse_path(path_text)
    km = path_km(points)
    now = datetime.now()
    started = datetime.strptime(trip.get('start_time') or local_now(), '%Y-%m-%d %H:%M:%S')
    minutes = max(0.0, (now - started).total_seconds() / 60.0)
    km_amt, time_amt = km * FARE['per_km'], minutes * FARE['per_min']
    start = points[0] if points else (trip['lat'], trip['lng'])
    end = points[-1] if points else (trip['dest_lat'], trip['dest_lng'])
    return {'TRIP_ID': trip['trip_id'], 'INVOICE_ID': 'INV' + trip['trip_id'],
            'BASIC_RATE': money(FARE['base']), 'KM_BASED_AMT': money(km_amt),
            'TIME_BASED_AMT': money(time_amt), 'DISCOUNT_AMT': money(0), 'TOLL_FARE': money(0),
            'TOTAL_AMT': money(FARE['base'] + km_amt + time_amt), 'DISTANCE': '%.2f km' % km,
            'DURATION': '%d min' % round(minutes), 'START_LOC': '%s,%s' % start,
            'END_LOC': '%s,%s' % end, 'START_TIME': started.strftime('%Y-%m-%d %H:%M:%S'),
            'END_TIME': now.strftime('%Y-%m-%d %H:%M:%S'),
            'TRANSACTION_TYPE': trip.get('transaction_type')}


def trip_status(d, files):
    trip, status = trip_of(d), d.get('trip_status')
    if trip is None:
        return err('Unknown trip %s' % d.get('trip_id'))
    if status not in TRIP_STATUSES:
        return err('Unknown trip status %s' % status)
    if d.get('driver_id') is not None and str(d['driver_id']) != trip['driver_id']:
        return err('Trip %s is not assigned to driver %s' % (trip['trip_id'], d['driver_id']))
    record_status(d, 'TRIP_STATUS')
    trip['status'] = status
    trip['history'].append({'status': status, 'time': local_now()})
    if status == 'START':
        trip['start_time'] = local_now()
    if status == 'COMPLETED':
        try:
            trip['invoice'] = invoice(trip, d.get('trip_path'))
        except (ValueError, TypeError, IndexError):
            return err('Bad trip_path')
        trip['trip_path'] = d.get('trip_path') or '[]'
        trip['invoice_status'] = 'UNPAID'
        return ok('Trip completed', DATA=trip['invoice'])
    return ok('Trip status %s saved' % status)


def abort(d, files):
    trip = trip_of(d)
    if trip is None:
        return err('Unknown trip %s' % d.get('trip_id'))
    trip['status'] = 'ABORT'
    trip['aborted_for'] = d.get('trip_aborted_for')
    trip['history'].append({'status': 'ABORT', 'time': local_now()})
    return ok('Trip %s cancelled' % trip['trip_id'])


def invoice_status(d, files):
    trip = trip_of(d)
    if trip is None or 'invoice' not in trip or trip['invoice']['INVOICE_ID'] != d.get('invoice_id'):
        return err('Unknown invoice %s' % d.get('invoice_id'))
    trip['invoice_status'] = d.get('invoice_status')
    # The receipt posts PAID for a cash payment, and to convert a card trip to cash.
    if d.get('invoice_status') == 'PAID':
        trip['invoice']['TRANSACTION_TYPE'] = trip['transaction_type'] = 'CASH'
    return ok('Invoice %s marked %s' % (d['invoice_id'], d.get('invoice_status')))


def rate_passenger(d, files):
    trip = trip_of(d)
    if trip is None:
        return err('Unknown trip %s' % d.get('trip_id'))
    try:
        rate = float(d.get('passenger_rate'))
    except (TypeError, ValueError):
        rate = -1
    if not 0 <= rate <= 5:
        return err('Rating must be between 0 and 5')
    trip['passenger_rate'] = rate
    return ok('Thank you for rating the passenger')


def trip_list(d, files):
    did, cab_id = str(d.get('driver_id')), d.get('cab_id')
    trips = [t for t in STATE['rider']['trips'].values() if t['driver_id'] == did
             and t['status'] != 'PENDING' and (not cab_id or t['cab_id'] == cab_id)]
    trips.sort(key=lambda t: int(t['trip_id']), reverse=True)
    offset, limit = int(d.get('offset') or 0), int(d.get('limit') or 10)
    rows = [{'trip_id': t['trip_id'], 'trip_date': t['trip_date'], 'trip_status': t['status'],
             'trip_fare': t['invoice']['TOTAL_AMT'] if 'invoice' in t else money(0)}
            for t in trips[offset:offset + limit]]
    return ok('%d trips' % len(rows), TOTAL=len(trips), DATA=rows)


def trip_details(d, files):
    trip = trip_of(d)
    if trip is None:
        return err('Unknown trip %s' % d.get('trip_id'))
    inv = trip.get('invoice', {})
    points = parse_path(trip.get('trip_path'))
    start = points[0] if points else (trip['lat'], trip['lng'])
    end = points[-1] if points else (trip['dest_lat'], trip['dest_lng'])
    return ok('Trip %s' % trip['trip_id'], DATA={
        'START_ADD': trip.get('pick_point') or '%s,%s' % start,
        'END_ADD': trip.get('dest_point') or '%s,%s' % end, 'TRIP_DATE': trip['trip_date'],
        'TRIP_FARE': inv.get('TOTAL_AMT', money(0)), 'TRIP_MILEAGE': '%.2f' % path_km(points),
        'TRIP_DURATION': inv.get('DURATION', '0 min'),
        'RATING_BYCLIENT': str(trip.get('rating_byclient', '0')),
        'START_GEO': '%s,%s' % start, 'END_GEO': '%s,%s' % end,
        'PATH': trip.get('trip_path') or '[]'})


def loc_history(d, files):
    if d.get('cab_id') not in allotted(str(d.get('driver_id'))):
        return err('Cab %s is not allotted to you' % d.get('cab_id'))
    try:
        points = parse_path(d.get('path'))
    except (ValueError, TypeError, IndexError):
        return err('Bad path')
    STATE['rider']['history'].append(dict(d, points=len(points), km=round(path_km(points), 3),
                                          received=local_now()))
    return ok('History of %d points saved' % len(points))


def parcel_completed(d, files):
    trip = trip_of(d)
    if trip is None:
        return err('Unknown trip %s' % d.get('trip_id'))
    if str(trip.get('trip_type')).lower() != 'parcel':
        return err('Trip %s is not a parcel trip' % trip['trip_id'])
    img = files.get('pod_img')
    if not img or not img['size']:
        return err('Proof of delivery photo is missing')
    if not d.get('recipient_name') or not d.get('recipient_mob'):
        return err('Recipient name and mobile are required')
    trip['pod'] = {'recipient_name': d['recipient_name'], 'recipient_mob': d['recipient_mob'],
                   'filename': img['filename'], 'size': img['size'], 'jpeg': img['bytes'][:2] == b'\xff\xd8'}
    return ok('Parcel delivered to %s' % d['recipient_name'])


def stub_ride_request(d, files):
    """The passenger side: queues a ride request that the cab's next UP_LOCATION answers."""
    R = STATE['rider']
    cab_id, did = d.get('cab_id'), d.get('driver_id')
    if cab_id is not None:
        if cab_id not in R['cabs']:
            return err('Unknown cab %s' % cab_id)
        did = did or R['cabs'][cab_id]['driver_id']
    did = str(did)
    if did not in R['drivers']:
        return err('Unknown driver %s' % did)
    try:
        lat, lng, dlat, dlng = (float(d[k]) for k in ('lat', 'lng', 'dest_lat', 'dest_lng'))
    except (KeyError, TypeError, ValueError):
        return err('lat, lng, dest_lat and dest_lng are required')
    cab_id = cab_id or (R['sessions'].get(did) or {}).get('cab_id') or R['drivers'][did]['selected_cab']
    trip_id = str(R['next_trip'])
    R['next_trip'] += 1
    trip = {'trip_type': 'ride', 'transaction_type': 'CASH', 'pod_req': '0', 'passenger_ratings': '0'}
    trip.update({k: v for k, v in d.items() if k not in ('cab_id', 'driver_id')})
    trip.update(trip_id=trip_id, driver_id=did, cab_id=cab_id, lat=lat, lng=lng, dest_lat=dlat,
                dest_lng=dlng, status='PENDING', trip_date=local_now(), history=[])
    trip.setdefault('pay_by', trip['transaction_type'])
    cab = R['cabs'].get(cab_id) or {}
    if cab.get('lat') is not None and 'ETA_distance' not in d:
        km = haversine((float(cab['lat']), float(cab['long'])), (lat, lng))
        trip['ETA_distance'] = '%.2f km' % km
        trip['ETA_time'] = '%d min' % math.ceil(km / FARE['avg_speed_kmh'] * 60)
    # The pickup and drop tasks the app starts a tracking trip with.
    T = STATE['tracking']
    tracking_driver = R['drivers'][did]['did']
    for key, place in (('pickup_task_id', (lat, lng)), ('drop_task_id', (dlat, dlng))):
        trip.setdefault(key, str(uuid.uuid4()))
        T['tasks'].setdefault(trip[key], new_task(trip[key], tracking_driver,
                                                  {'latitude': place[0], 'longitude': place[1]}))
    R['trips'][trip_id] = trip
    R['queue'].setdefault(did, []).append({'trip_status': 'PENDING', 'trip_id': trip_id})
    return ok('Ride request %s queued for driver %s' % (trip_id, did), DATA=trip)


def stub_cancel_ride(d, files):
    trip = trip_of(d)
    if trip is None:
        return err('Unknown trip %s' % d.get('trip_id'))
    trip['status'] = 'CANCELLED'
    trip['history'].append({'status': 'CANCELLED', 'time': local_now()})
    STATE['rider']['queue'].setdefault(trip['driver_id'], []).append(
        {'trip_status': 'CANCELLED', 'trip_id': trip['trip_id']})
    return ok('Trip %s cancelled by passenger' % trip['trip_id'])


def stub_end_session(d, files):
    if STATE['rider']['sessions'].pop(str(d.get('driver_id')), None) is None:
        return err('Driver %s has no session' % d.get('driver_id'))
    return ok('Session of driver %s ended' % d.get('driver_id'))


def stub_reset(d, files):
    global STATE
    STATE = fresh()
    return ok('State reset to seed')


def stub_state(d, files):
    return ok('State', DATA=json.loads(json.dumps(STATE, default=len)))


RIDER = {'LOGIN': login, 'CAB_SELECTION': cab_selection, 'UP_LOCATION': up_location,
         'TRIP_STATUS': trip_status, 'ABORT': abort, 'INVOICE_STATUS': invoice_status,
         'RATE_PASSENGER': rate_passenger, 'TRIP_LIST': trip_list, 'TRIP_DETAILS': trip_details,
         'LOC_HISTORY': loc_history, 'PARCEL_COMPLETED': parcel_completed,
         'STUB_RIDE_REQUEST': stub_ride_request, 'STUB_CANCEL_RIDE': stub_cancel_ride,
         'STUB_END_SESSION': stub_end_session, 'STUB_RESET': stub_reset, 'STUB_STATE': stub_state}


class RiderHandler(Handler):
    logname = 'rider.log'

    def do_POST(self):
        if urlsplit(self.path).path.rstrip('/') != '/api':
            return self.send_json(err('Not found'), 404)
        try:
            method, data, files = read_rider_request(self)
        except (ValueError, UnicodeDecodeError) as e:
            return self.send_json(err('Bad request: %s' % e))
        self.answer(method, data, files)

    def do_GET(self):
        """HttpHelper.doGet: the same methods with ?method=...&data={...} as query parameters."""
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query, encoding='latin-1').items()}
        if url.path.rstrip('/') != '/api' or 'method' not in q:
            return self.send_json(err('Not found'), 404)
        try:
            data = json.loads(q.get('data') or '{}')
        except ValueError as e:
            return self.send_json(err('Bad request: %s' % e))
        self.answer(q['method'], data, {})

    def answer(self, method, data, files):
        self.log_message('%s %s', method, json.dumps(data)[:2000])
        fn = RIDER.get(method)
        with LOCK:
            reply = fn(data, files) if fn else err('Unknown method %s' % method)
        self.log_message('-> %s', json.dumps(reply)[:2000])
        self.send_json(reply)


# ---------- tracking server ----------

def new_task(task_id, driver_id, destination=None):
    return {'id': task_id, 'driver_id': driver_id, 'status': 'assigned', 'destination': destination,
            'trip_id': None, 'created_at': iso()}


def driver_live(did):
    T = STATE['tracking']
    return any(t['driver_id'] == did and t['status'] == 'active' for t in T['trips'].values()) or \
        any(t['driver_id'] == did and t['status'] == 'started' for t in T['tasks'].values())


def shift_live(did):
    return any(s['driver_id'] == did and s['status'] == 'active' for s in STATE['tracking']['shifts'].values())


def eta(start, places):
    """Arrival time driving from start through places at the seed's average speed, else None."""
    places = [p for p in places if p]
    if not start or not places:
        return None
    km = path_km([start] + places)
    return iso(datetime.now(timezone.utc) + timedelta(hours=km / FARE['avg_speed_kmh']))


def trip_out(trip):
    return dict(trip, is_driver_live=driver_live(trip['driver_id']))


def t_trip_start(body):
    T = STATE['tracking']
    did = body.get('driver_id')
    if not did:
        return 400, {'driver_id': ['This field is required.']}
    trip_id = str(uuid.uuid4())
    task_ids = [t for t in body.get('task_ids') or [] if t]
    for tid in task_ids:
        task = T['tasks'].setdefault(tid, new_task(tid, did))
        task.update(trip_id=trip_id, driver_id=task['driver_id'] or did)
    trip = dict(body, id=trip_id, driver_id=did, task_ids=task_ids, status='active',
                created_at=iso(), started_at=body.get('start_time') or iso(), ended_at=None,
                eta=eta(point(body.get('start_location')) or T['last_location'].get(did),
                        [point(T['tasks'][t]['destination']) for t in task_ids]))
    T['trips'][trip_id] = trip
    return 201, trip_out(trip)


def t_trip_get(trip_id):
    trip = STATE['tracking']['trips'].get(trip_id)
    return (200, trip_out(trip)) if trip else (404, {'detail': 'Not found.'})


def t_trip_end(trip_id, body):
    trip = STATE['tracking']['trips'].get(trip_id)
    if trip is None:
        return 404, {'detail': 'Not found.'}
    if trip['status'] == 'active':
        trip.update(body, status='completed', ended_at=body.get('end_time') or iso())
    return 200, trip_out(trip)


def t_lite(body):
    T = STATE['tracking']
    driver, dest = body.get('driver') or {}, body.get('destination')
    if not dest:
        return 400, {'destination': ['This field is required.']}
    did = driver.get('id') or 'drv_' + uuid.uuid4().hex[:12]
    task = new_task(str(uuid.uuid4()), did, dest)
    task.update(lite=True, driver_name=driver.get('name'))
    T['tasks'][task['id']] = task
    return 201, {'task_id': task['id'], 'driver_id': did, 'eta': eta(T['last_location'].get(did), [point(dest)]),
                 'tracking_url': 'https://app.tracker.example/track/%s/' % task['id']}


def t_task_start(task_id, body):
    T = STATE['tracking']
    task = T['tasks'].setdefault(task_id, new_task(task_id, None))
    task.update({k: v for k, v in body.items() if k != 'task_id'})
    task.update(driver_id=body.get('driver_id') or task['driver_id'] or 'drv_' + uuid.uuid4().hex[:12],
                status='started', started_at=body.get('start_time') or iso())
    return 200, task


def t_task_get(task_id):
    task = STATE['tracking']['tasks'].get(task_id)
    return (200, task) if task else (404, {'detail': 'Not found.'})


def t_task_completed(task_id, body):
    T = STATE['tracking']
    task = T['tasks'].get(task_id)
    if task is None:
        return 404, {'detail': 'Not found.'}
    task.update(body, status='completed', completed_at=body.get('completion_time') or iso())
    trip = T['trips'].get(task['trip_id'])
    # The reply is the trip the task belongs to; its is_driver_live tells the library to go on.
    return 200, trip_out(trip) if trip else dict(task, is_driver_live=driver_live(task['driver_id']))


def t_shift_start(did, body):
    T = STATE['tracking']
    shift = next((s for s in T['shifts'].values() if s['driver_id'] == did and s['status'] == 'active'), None)
    if shift is None:
        shift = dict(body, id=str(uuid.uuid4()), driver_id=did, status='active',
                     started_at=body.get('start_time') or iso(), ended_at=None)
        T['shifts'][shift['id']] = shift
    return 200, shift


def t_shift_end(did, body):
    shift = next((s for s in STATE['tracking']['shifts'].values()
                  if s['driver_id'] == did and s['status'] == 'active'), None)
    if shift is None:
        return 404, {'detail': 'No active shift for driver %s.' % did}
    shift.update(body, status='ended', ended_at=body.get('end_time') or iso())
    return 200, shift


def known_driver(did):
    T = STATE['tracking']
    return did in T['controls'] or did in T['last_location'] or any(
        x.get('driver_id') == did for k in ('trips', 'tasks', 'shifts') for x in T[k].values())


def t_controls(did):
    if not known_driver(did):
        return 404, {'detail': 'Not found.'}
    controls = {'driver_id': did, 'batch_duration': 60, 'minimum_duration': 5,
                'minimum_displacement': 30, 'accuracy_level': 'high',
                'is_live': driver_live(did), 'is_shift_live': shift_live(did)}
    controls.update(STATE['tracking']['controls'].get(did, {}))
    return 200, controls


def t_gps_bulk(body):
    T = STATE['tracking']
    items = body if isinstance(body, list) else [body]
    if not items or not all(isinstance(i, dict) for i in items):
        return 400, {'detail': 'A list of locations is required.'}
    for item in items:
        T['gps'].append(item)
        p = point(item)
        if p and item.get('driver_id'):
            T['last_location'][item['driver_id']] = p
    return 201, {'count': len(items)}


def t_stub_controls(did, body):
    # A null value drops that override, so the flag is computed from the state again.
    overrides = STATE['tracking']['controls'].setdefault(did, {})
    overrides.update(body)
    for k in [k for k, v in overrides.items() if v is None]:
        del overrides[k]
    return t_controls(did)


def t_stub_fail(body):
    # The next `times` requests whose path starts with `path` get 503, as from a server that is down,
    # or the given `status`, as a request the server refuses.
    STATE['tracking']['fail'][body['path']] = int(body.get('times', 1))
    STATE['tracking']['fail_status'][body['path']] = int(body.get('status', 503))
    return 200, {'detail': 'Failing %s.' % body['path']}


def t_stub_reset(body):
    stub_reset({}, {})
    return 200, {'detail': 'State reset to seed.'}


ROUTES = [('POST', r'/api/v1/trips/', t_trip_start), ('POST', r'/api/v1/trips/lite/', t_lite),
          ('GET', r'/api/v1/trips/([^/]+)/', t_trip_get),
          ('POST', r'/api/v1/trips/([^/]+)/end/', t_trip_end),
          ('POST', r'/api/v1/tasks/([^/]+)/start/', t_task_start),
          ('GET', r'/api/v1/tasks/([^/]+)/', t_task_get),
          ('POST', r'/api/v1/tasks/([^/]+)/completed/', t_task_completed),
          ('POST', r'/api/v1/drivers/([^/]+)/start_shift/', t_shift_start),
          ('POST', r'/api/v1/drivers/([^/]+)/end_shift/', t_shift_end),
          ('GET', r'/api/v1/sdkcontrols/driver/([^/]+)/', t_controls),
          ('POST', r'/api/v1/gps/bulk/', t_gps_bulk),
          ('POST', r'/stub/drivers/([^/]+)/controls/', t_stub_controls),
          ('POST', r'/stub/reset/', t_stub_reset), ('POST', r'/stub/fail/', t_stub_fail),
          ('GET', r'/stub/state/', lambda: (200, json.loads(json.dumps(STATE, default=len))))]


def directions(query):
    q = parse_qs(query)
    try:
        o, d = (tuple(float(x) for x in q[k][0].split(',')) for k in ('origin', 'destination'))
    except (KeyError, ValueError):
        return {'status': 'INVALID_REQUEST', 'routes': []}
    corner = (o[0], d[1])
    legs = [(a, b) for a, b in ((o, corner), (corner, d)) if a != b] or [(o, d)]
    loc = lambda p: {'lat': p[0], 'lng': p[1]}
    steps = [{'start_location': loc(a), 'end_location': loc(b),
              'distance': {'value': round(haversine(a, b) * 1000)}} for a, b in legs]
    return {'status': 'OK', 'routes': [{'legs': [{'steps': steps}]}]}


class TrackingHandler(Handler):
    logname = 'tracking.log'

    def handle_any(self):
        url = urlsplit(self.path)
        if url.path == '/maps/api/directions/json' and self.command == 'GET':
            self.logname = 'directions.log'
            return self.send_json(directions(url.query))
        self.logname = 'tracking.log'
        raw = read_body(self) if self.command == 'POST' else b''
        try:
            body = json.loads(raw.decode('utf-8')) if raw.strip() else {}
        except ValueError:
            return self.send_json({'detail': 'JSON parse error.'}, 400)
        if raw:
            self.log_message('body %s', raw[:2000].decode('utf-8', 'replace'))
        with LOCK:
            fail = STATE['tracking']['fail']
            down = next((p for p, n in fail.items() if n > 0 and url.path.startswith(p)), None)
            if down:
                fail[down] -= 1
                status = STATE['tracking']['fail_status'][down]
        if down:
            return self.send_json({'detail': 'Service unavailable.' if status == 503 else 'Refused.'}, status)
        for method, pattern, fn in ROUTES:
            m = re.fullmatch(pattern, url.path)
            if m and method == self.command:
                with LOCK:
                    code, reply = fn(*m.groups(), *((body,) if method == 'POST' else ()))
                return self.send_json(reply, code)
        self.send_json({'detail': 'Not found.'}, 404)

    do_GET = do_POST = handle_any


def serve(server):
    threading.Thread(target=server.serve_forever, daemon=True).start()


if __name__ == '__main__':
    os.makedirs(RUN, exist_ok=True)
    rider = ThreadingHTTPServer(('127.0.0.1', 8080), RiderHandler)
    tracking = ThreadingHTTPServer(('127.0.0.1', 443), TrackingHandler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(RUN, 'cert.pem'), os.path.join(RUN, 'key.pem'))
    tracking.socket = ctx.wrap_socket(tracking.socket, server_side=True, do_handshake_on_connect=False)
    serve(rider)
    print('stubs: rider http://127.0.0.1:8080/api/, tracking and directions https://127.0.0.1:443/',
          flush=True)
    tracking.serve_forever()
