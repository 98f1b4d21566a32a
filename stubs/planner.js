// Stand-in for the planner's server, which can't be had here. Takes the reports that
// RitLocatieService posts to /driver/location and keeps, per route, the newest position and the
// trail points received. Node, no packages:  node stubs/planner.js PORT KEY  (on 127.0.0.1)
'use strict';
const http = require('http');

const [port, key] = process.argv.slice(2);
if (!port || !key) {
  console.error('usage: node stubs/planner.js PORT KEY');
  process.exit(2);
}
const routes = new Map();

http.createServer((request, response) => {
  if (request.method !== 'POST' || request.url !== '/driver/location') return response.writeHead(404).end();
  if (request.headers['x-operator-key'] !== key) return response.writeHead(401).end();
  let body = '';
  request.setEncoding('utf8');
  request.on('data', (chunk) => { body += chunk; });
  request.on('end', () => {
    let report;
    try {
      report = JSON.parse(body);
    } catch (error) {
      return response.writeHead(400).end();
    }
    if (report === null || typeof report !== 'object') return response.writeHead(400).end();
    const trail = Array.isArray(report.trail) ? report.trail : [];
    const route = routes.get(report.routeId) || { trail: new Map() };
    routes.set(report.routeId, route);
    route.position = [report.lat, report.lon];
    // Points are [lat, lon, time, accuracy]; a point sent again has the same time.
    for (const point of trail) route.trail.set(point[2], point);
    console.log(`rit ${report.routeId} (${report.routeDate}): ${report.lat}, ${report.lon} ±${report.accuracy} m, ` +
      `${trail.length} punten gemeld, ${route.trail.size} bewaard`);
    response.writeHead(204).end();
  });
}).listen(Number(port), '127.0.0.1', () => console.log(`planner op http://127.0.0.1:${port}`));
