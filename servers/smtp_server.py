"""SMTP server for the project's tests and start, on loopback: aiosmtpd (Debian's
python3-aiosmtpd) that requires AUTH PLAIN or LOGIN with one user and stores each message it
receives, as it came, in FOLDER/<n>.eml. Started by servers.sh:
    /usr/bin/python3 smtp_server.py HOST PORT USER PASSWORD FOLDER
"""
import asyncio
import os
import signal
import sys
import time

from aiosmtpd.smtp import SMTP, AuthResult, LoginPassword


class StoreMessages:
    def __init__(self, folder):
        self.folder = folder
        self.count = 0

    async def handle_DATA(self, server, session, envelope):
        self.count += 1
        name = "%d-%03d.eml" % (int(time.time() * 1000), self.count)
        temp = os.path.join(self.folder, "." + name)
        with open(temp, "wb") as out:
            out.write(envelope.original_content)
        os.rename(temp, os.path.join(self.folder, name))
        return "250 Message accepted for delivery"


def make_authenticator(user, password):
    def authenticate(server, session, envelope, mechanism, auth_data):
        ok = (isinstance(auth_data, LoginPassword)
              and auth_data.login == user.encode() and auth_data.password == password.encode())
        return AuthResult(success=ok, handled=False)
    return authenticate


def main():
    host, port, user, password, folder = sys.argv[1:6]
    os.makedirs(folder, exist_ok=True)
    loop = asyncio.new_event_loop()
    asyncio.set_event_loop(loop)
    handler = StoreMessages(folder)
    authenticator = make_authenticator(user, password)

    def factory():
        return SMTP(handler, hostname="localhost", authenticator=authenticator,
                    auth_required=True, auth_require_tls=False)

    server = loop.run_until_complete(loop.create_server(factory, host=host, port=int(port)))
    loop.add_signal_handler(signal.SIGTERM, loop.stop)
    loop.add_signal_handler(signal.SIGINT, loop.stop)
    try:
        loop.run_forever()
    finally:
        server.close()


if __name__ == "__main__":
    main()
