# Builds src/main/assets/FastField.sqlite from src/main/assets-src/FastField.sql.
#   python3 buildtools/make_sqlite.py
import os, sqlite3

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
sql = os.path.join(root, "src/main/assets-src/FastField.sql")
out = os.path.join(root, "src/main/assets/FastField.sqlite")
if os.path.exists(out):
    os.remove(out)
db = sqlite3.connect(out)
with open(sql, encoding="utf-8") as f:
    db.executescript(f.read())
db.close()
