#!/bin/bash
set -euo pipefail
# PostgreSQL for the storage tests (PostgresOrderStoreTest, OrderManagerLoadTest): a local server on
# localhost:5432, user postgres with password postgres, database dravoro_test. Safe to run again,
# and called from .ci/run.
if ! command -v pg_lsclusters >/dev/null 2>&1; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql
fi
PG_VERSION=$(ls /usr/lib/postgresql | sort -V | tail -n 1)
if ! grep -q "^$PG_VERSION main " <<< "$(pg_lsclusters -h)"; then
    pg_createcluster "$PG_VERSION" main
fi
# PostgreSQL refuses to run as root, so the cluster is started as the postgres user.
if ! grep -q "^$PG_VERSION main .* online " <<< "$(pg_lsclusters -h)"; then
    su postgres -c "pg_ctlcluster $PG_VERSION main start"
fi
for _ in $(seq 1 30); do
    pg_isready -q -h localhost -p 5432 && break
    sleep 1
done
su postgres -c "psql -v ON_ERROR_STOP=1 -q -c \"ALTER USER postgres PASSWORD 'postgres'\""
if [ "$(su postgres -c "psql -Atc \"SELECT 1 FROM pg_database WHERE datname = 'dravoro_test'\"")" != "1" ]; then
    su postgres -c "createdb dravoro_test"
fi
